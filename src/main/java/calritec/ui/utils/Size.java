/*
 * Mutable width and height pair in public int fields with getters; the default constructor leaves
 * both zero.
 */
package calritec.ui.utils;

public class Size {
    public int m_Width;
    public int m_Height;

    public Size(){}
    public Size(int width, int height) {
        m_Width = width;
        m_Height = height;
    }

    public int getWidth() {
        return m_Width;
    }
    public int getHeight() {
        return m_Height;
    }
}
