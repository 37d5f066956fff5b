/*
 * Static helpers shared across the app: display-unit and size conversion, UTF-8 string and byte
 * conversion, file copying, reading and deleting, lazily cached typefaces, password storage in
 * shared preferences, collection of logs for sharing by intent, device information logging, and
 * checks for tablet, VPN and root. Many methods reach the running app through
 * MainActivity.getInstance() or MainActivity.getAppContext(), so they work only once that activity
 * exists. setIsTablet must be called before isTablet is read. Passwords written by writePassword
 * carry a leading '!' that makes readPassword choose keystore decryption; any other stored value
 * goes through the legacy AES path. Log sharing writes files into the cache "logs" directory,
 * turns them into FileProvider URIs and passes them to a chooser.
 */
package calritec;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calritec.ui.utils.Size;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
  /**
   * Tri-state flag: -1 means setIsTablet has not run yet, 0 means phone and 1 means tablet; read
   * by isTablet and logDisplayInfo.
   */
  private static int mIsTablet = -1;
  /**
   * Typeface cache: each field is null until its getter first loads the font from assets, and the
   * getter reuses that instance afterwards.
   */
  private static Typeface mTypefaceNormal;
  private static Typeface mTypefaceBold;
  private static Typeface mTypefaceItalic;
  /**
   * Authority passed to FileProvider.getUriForFile for every shared log file; it has to match a
   * provider the app declares, otherwise getUriForFile throws and the send path ends in its error
   * dialog.
   */
  private static final String FILEPROVIDER_AUTHORITY = "com.abb.calritec.fileprovider";

  /**
   * Multiplies by the current display density of the main activity, e.g. 8 dp at density 2.0 gives
   * 16.0 px; the result is not rounded.
   */
  public static float dpToPixel(float dp)
  {
    Resources r = MainActivity.getInstance().getResources();

    return dp * r.getDisplayMetrics().density;
  }

  // String to byte conversion

  static public String byteArrayToString(byte[] bytes)
  {
    // Null passes through as null instead of throwing, and stringToByteArray mirrors this.
    if (bytes == null)
      return null;

    String s = new String(bytes, StandardCharsets.UTF_8);

    return s;
  }

  static public byte[] stringToByteArray(String s)
  {
    if (s == null)
      return null;

    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);

    return bytes;
  }

  /**
   * Packs the strings into one buffer of zero-terminated UTF-8 strings followed by one extra zero.
   * Example {"ab","c"}: length (2+1)+(1+1)+1 = 6, giving 'a','b',0,'c',0,0. An empty array yields
   * a single zero byte. A null element fails at .length because stringToByteArray returns null for
   * it.
   */
  static public byte[] stringArrayToByteArray(String[] sArray)
  {
    int length = 0;

    for (int i = 0; i < sArray.length; ++i)
    {
      // The UTF-8 byte count is used, not the character count, because non-ASCII characters take
      // several bytes; the second loop must encode the same way or the offsets will not match.
      length += stringToByteArray(sArray[i]).length+1; // UTF-8 bytes, +1 for zero termination of each string
    }

    length += 1; // extra zero terminator at the end

    byte[] buffer = new byte[length];

    int offset = 0;
    for (int i = 0; i < sArray.length; ++i)
    {
      byte[] tmp = stringToByteArray(sArray[i]);

      System.arraycopy(tmp, 0, buffer, offset, tmp.length);
      offset += tmp.length;

      buffer[offset] = 0;
      offset++;
    }

    // After the loop, offset equals length-1, so this fills the last slot reserved by the extra +1
    // above.
    buffer[offset] = 0; // extra zero terminator at the end

    return buffer;
  }

  /**
   * Depth-first: children are deleted before their directory, because File.delete removes only
   * empty directories. A failed delete is logged at debug level and the walk continues.
   */
  static private void deleteRecursive(File fileOrDirectory)
  {
    if (fileOrDirectory.isDirectory())
    {
      File[] list = fileOrDirectory.listFiles();
      for (File f : list)
      {
        deleteRecursive(f);
      }
    }

    if (!fileOrDirectory.delete())
    {
      MyLog.d("Failed to delete file " + fileOrDirectory.getAbsolutePath());
    }
  }

  /**
   * Empties the directory at pathname. With keepDir true the directory itself remains, otherwise
   * it is removed last. A path that is not a directory, including a plain file or a missing path,
   * is left untouched.
   */
  static public void deleteDirRecursive(String pathname, boolean keepDir)
  {
    File directory = new File(pathname);
    if (directory.isDirectory())
    {
      File[] list = directory.listFiles();
      for (File f : list)
        deleteRecursive(f);

      if (!keepDir && !directory.delete())
      {
        MyLog.d("Failed to delete file " + directory.getAbsolutePath());
      }
    }
  }

  /**
   * Loads the asset once and caches it in the static field, so later calls return the same
   * Typeface instance; the first call needs the main activity's assets.
   */
  static public Typeface getTypeface()
  {
    if (mTypefaceNormal == null)
    {
      AssetManager am = MainActivity.getInstance().getAssets();

      mTypefaceNormal = Typeface.createFromAsset(am, "DroidSans.ttf");
    }

    return mTypefaceNormal;
  }

  static public Typeface getTypefaceBold()
  {
    if (mTypefaceBold == null)
    {
      AssetManager am = MainActivity.getInstance().getAssets();

      mTypefaceBold = Typeface.createFromAsset(am, "DroidSans-Bold.ttf");
    }

    return mTypefaceBold;
  }

  static public Typeface getTypefaceItalic()
  {
    if (mTypefaceItalic == null)
    {
      AssetManager am = MainActivity.getInstance().getAssets();

      mTypefaceItalic = Typeface.createFromAsset(am, "DroidSans.ttf");
    }

    return mTypefaceItalic;
  }

  //
  // Calculates the size of a TextView's text
  //
  static public Size getTextLabelSize(TextView label, int forcedWidth, int forcedHeight)
  {
    // A negative bound means "no limit" and is replaced by a large value, so the AT_MOST spec
    // effectively leaves that dimension unconstrained.
    if (forcedWidth < 0)
      forcedWidth = 999999;

    if (forcedHeight < 0)
      forcedHeight = 999999;

    // OR-ing the mode flag with the size builds a MeasureSpec by hand, the same as
    // View.MeasureSpec.makeMeasureSpec for sizes that fit its size bits; the label is measured
    // with its current text, font and padding.
    label.measure(
      View.MeasureSpec.AT_MOST | forcedWidth,
      View.MeasureSpec.AT_MOST | forcedHeight);

    int measuredWidth = label.getMeasuredWidth();
    int measuredHeight = label.getMeasuredHeight();

    return new Size(measuredWidth, measuredHeight);
  }

  /**
   * Same AT_MOST measurement as getTextLabelSize, but negative bounds are not replaced here, so
   * callers have to pass real non-negative limits.
   */
  static public Size getButtonSize(Button b, int forcedWidth, int forcedHeight)
  {
    b.measure(
      View.MeasureSpec.AT_MOST | forcedWidth,
      View.MeasureSpec.AT_MOST | forcedHeight);

    int measuredWidth = b.getMeasuredWidth();
    int measuredHeight = b.getMeasuredHeight();

    return new Size(measuredWidth, measuredHeight);
  }

  static public void setIsTablet( boolean isTablet )
  {
    if ( isTablet ) mIsTablet = 1;
    else mIsTablet = 0;
  }

  /**
   * Returns the value stored by setIsTablet. If it is still unset, a fatal message goes to the
   * native log and false is returned, so the caller gets phone behaviour.
   */
  static public boolean isTablet()
  {
    if (mIsTablet == -1)
    {
      ToNative.LogFatal("called isTablet before setIsTablet was called");
      return false; // behaves like smartphone
    }

    if (mIsTablet == 1)
      return true;

    return false;
  }

  /**
   * The configuration view is offered only when the device is handled as a tablet.
   */
  static public boolean supportsConfigurationView()
  {
    return isTablet();
  }

  /**
   * Pre-order depth-first search that compares the exact runtime class name, so subclasses of the
   * requested class do not match; it returns the first match and logs every visited view at info
   * level.
   */
  private static View findSubViewByClassR(View v, String className)
  {
    MyLog.i("findSubViewByClassR: " + v.getClass().getName());

    if (v.getClass().getName().equals(className))
    {
      return v;
    }

    if (!(v instanceof ViewGroup))
    {
      return null;
    }

    ViewGroup vg = (ViewGroup) v;

    for (int i = 0; i < vg.getChildCount(); i++)
    {
      View resultv = findSubViewByClassR(vg.getChildAt(i), className);

      if (resultv != null)
      {
        return resultv;
      }
    }

    return null;
  }

  public static View findSubviewByClass(View v, String className)
  {
    return findSubViewByClassR(v, className);
  }

  /**
   * Wraps the text in double quotes and escapes quote, backslash and the \n, \b, \f, \t and \r
   * controls so the result can sit inside a JavaScript string literal. Other characters, including
   * other control characters, are copied unchanged. Example: a"b becomes "a\"b"; null gives a pair
   * of empty quotes.
   */
  public static String escapeAndQuoteJSString(String s)
  {
    if (s == null)
    {
      return "\"\"";
    }

    StringBuilder sb = new StringBuilder();

    for ( int i=0; i < s.length(); i++ )
    {
      switch ( s.charAt(i) )
      {
        case '\n':
          sb.append("\\n");
          break;
          
        case '\b':
          sb.append("\\b");
          break;

        case '"':			
          sb.append("\\\"");
          break;
          
        case '\\':
          sb.append("\\\\");
          break;
          
        case '\f':
          sb.append("\\f");
          break;
          
        case '\t':
          sb.append("\\t");
          break;

        case '\r':
          sb.append("\\r");
          break;

        default:
          sb.append(s.charAt(i));
      }
    }

    return "\"" + sb.toString() + "\"";
  }

  /**
   * Keeps the drawable's intrinsic aspect ratio: a 200x100 drawable at height 50 gives width 100.
   * The cast truncates toward zero.
   */
  public static int widthFromHeight(Drawable d, int height)
  {
    int w = d.getIntrinsicWidth();
    int h = d.getIntrinsicHeight();
    float ratio = w / (float) h;

    return (int) (ratio * height);
  }

  /**
   * Inverse of widthFromHeight: a 200x100 drawable at width 50 gives height 25.
   */
  public static int heightFromWidth(Drawable d, int width)
  {
    int w = d.getIntrinsicWidth();
    int h = d.getIntrinsicHeight();
    float ratio = h / (float) w;

    return (int) (ratio * width);
  }

  /**
   * Builds the legacy AES key from the device's ANDROID_ID bytes. The bytes are used directly when
   * they already form a valid AES key length (16, 24 or 32); otherwise they are hashed with
   * SHA-256 and the first 16 bytes become an AES-128 key. Values encrypted this way can only be
   * decrypted where the same ID is reported.
   */
  private static byte[] getCryptoKey(Context androidContext) throws NoSuchAlgorithmException
  {
    byte[] key = null;

    key = Settings.Secure.getString(androidContext.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes(StandardCharsets.UTF_8);

    if (key != null && (key.length == 16 || key.length == 24 || key.length == 32))
      return key;

    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

    sha256.update(key);
    byte[] hash = sha256.digest(); // 32 Byte, take first 16 for AES-128

    key = new byte[16];

    System.arraycopy(hash, 0, key, 0, 16);

    return key;
  }

  private static byte[] getCryptoIV()
  {
    // A new array is built on each call, so a caller changing the returned bytes does not affect
    // later calls.
    byte[] iv = { 0x30, 0x2A, 0x0C, (byte) 0xE1, (byte) 0x86, (byte) 0xEC, 0x63, 0x21,
                  (byte) 0xAE, 0x79, 0x64, 0x63, 0x0B, (byte) 0xD4, 0x79, 0x58 };

    return iv;
  }

  /**
   * Reads the value stored under name in the "calritec.sp" preferences. Values that start with '!'
   * and are longer than one character are decrypted through KeyStoreCrypto. All other values are
   * treated as Base64 of legacy AES/CBC/PKCS5 ciphertext built with getCryptoKey and getCryptoIV.
   * If the legacy decryption throws, it is logged and null is returned.
   */
  public static String readPassword(Context ctx, String name, boolean isPrivate)
  {
    MyLog.i("readPassword name=" + name);

    SharedPreferences sp = ctx.getSharedPreferences("calritec.sp",
                                                    isPrivate ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    String base64Password = sp.getString(name, "");

    // Decoding runs before the prefix check, so both branches use the same bytes. It is outside
    // the try, so a decode exception reaches the caller rather than the log.
    byte[] encodedData = Base64.decode(base64Password, Base64.DEFAULT);

    if (base64Password.length() > 1 && base64Password.charAt(0) == '!')
    {
      MyLog.i("using keychain password decryption");

      // The entry name is passed to KeyStoreCrypto along with the data, so decryption has to use
      // the same name as writePassword did. This branch has no catch here.
      byte[] decryptedData = KeyStoreCrypto.decryptData(ctx, encodedData, name);
      String decryptedPassword = new String(decryptedData, StandardCharsets.UTF_8);

      return decryptedPassword;
    }

    byte[] decodata = null;

    try
    {
      MyLog.i("using old password decryption");

      SecretKeySpec sk = new SecretKeySpec(getCryptoKey(ctx), "AES");
      IvParameterSpec ivSpec = new IvParameterSpec(getCryptoIV());

      Cipher c = Cipher.getInstance("AES/CBC/PKCS5PADDING");

      c.init(Cipher.DECRYPT_MODE, sk, ivSpec);
      decodata = c.doFinal(encodedData);

      String decodedPassword = new String(decodata, StandardCharsets.UTF_8);

      return decodedPassword;
    }
    catch (Exception e)
    {
      MyLog.e("Failed to read password, exception: " + e);
      String stacktrace_as_string = getStringFromException( e );
      MyLog.w("Stacktrace: " + stacktrace_as_string);
    }

    return null;
  }

  /**
   * apply() commits the removal to memory at once and writes it to disk in the background.
   */
  public static void removePassword(Context ctx, String name)
  {
    SharedPreferences sp = ctx.getSharedPreferences("calritec.sp",
                                                    Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();

    editor.remove(name);
    editor.apply();
  }

  /**
   * Encrypts the UTF-8 password with KeyStoreCrypto, Base64-encodes it and stores it with a
   * leading '!' so readPassword picks the keystore path. Any exception, including a null password,
   * is logged and nothing is stored.
   */
  public static void writePassword(Context ctx, String name, String password)
  {
    try
    {
      byte data[] = Base64.encode(KeyStoreCrypto.encryptData(ctx, password.getBytes(StandardCharsets.UTF_8), name), Base64.DEFAULT);

      // The Base64 output is plain ASCII, so decoding markedData as UTF-8 below keeps every byte
      // as exactly one character.
      byte[] markedData = new byte[data.length + 1];
      int markedLength = 0;

      markedData[markedLength++] = '!'; // Prefix for indicating KeychainCrypto was used instead of old method (AES)

      for (int i = 0; i < data.length; i++)
      {
        markedData[markedLength++] = data[i];
      }

      SharedPreferences sp = ctx.getSharedPreferences("calritec.sp",
                                                      Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();

      editor.putString(name, new String(markedData, StandardCharsets.UTF_8));
      editor.apply();
    }
    catch (Exception e)
    {
      MyLog.e("Failed to write password, exception: " + e);
      String stacktrace_as_string = getStringFromException( e );
      MyLog.w("Stacktrace: " + stacktrace_as_string);
    }
  }

  /**
   * Reads a text asset line by line. Each line is followed by "\n", so CRLF endings become LF and
   * a trailing newline is always present. Returns null after logging if the asset cannot be opened
   * or read.
   */
  static public String readFileFromAssets( Context ctx, String name )
  {
    String ret=null;
    
    try
    {
      AssetManager assetManager = ctx.getAssets();

      InputStream inputStream = assetManager.open( name );
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      String line;

        while ((line = reader.readLine()) != null) 
        {
            out.append(line).append("\n");
        }
        reader.close();
      
        ret = out.toString();	  
      }
    catch(Exception e)
    {
	  		MyLog.e("readFileFromAssets for name="+name+" exception: " + e);
      String stacktrace_as_string = getStringFromException( e );
  	  MyLog.e("Stacktrace: " + stacktrace_as_string);
	  }
      
    return ret;
  }

  /**
   * Creates or truncates the file at path and writes content; failures are logged, not thrown.
   */
  public static void writeFile(String path, String content)
  {
    try
    {
      PrintWriter out = new PrintWriter(path);
      out.write(content);
      out.close();
    }
    catch (Exception e)
    {
      MyLog.e("writeFile for path=" + path + " exception: " + e);
      String stacktrace_as_string = getStringFromException( e );
  	  MyLog.e("Stacktrace: " + stacktrace_as_string);
    }
  }

  /**
   * Copies the stream to dst in 64 KiB chunks until read returns 0 or -1, and returns true only
   * when that end is reached without an exception. Only the output stream is closed here; the
   * caller still owns in. On failure the partly written dst stays on disk.
   */
  static public boolean copyFile( InputStream in, File dst )
  {
    boolean success = false;
    OutputStream out = null;

    try
    {
      out = new FileOutputStream(dst);

      int BUFFER = 65536;
      byte[] buffer = new byte[BUFFER];

      while (true)
      {
        int num = in.read(buffer);

        if ( num <= 0 )
        {
          success = true;
          break;
        }

        out.write(buffer, 0, num);
      }
    }
    catch (Exception e)
    {

    }

    if ( out != null )
    {
      try
      {
        out.close();
      }
      catch (Exception e)
      {
      }
    }

    return success;
  }

  /**
   * Returns false if src cannot be opened; otherwise it delegates to the stream overload and
   * closes the input whatever the result.
   */
  static public boolean copyFile( File src, File dst )
  {
    InputStream in = null;

    try
    {
      in = new FileInputStream(src);
    }
    catch (Exception e)
    {
      return false;
    }

    boolean res = copyFile(in,dst);

    try
    {
      in.close();
    }
    catch (Exception e)
    {
    }

    return res;
  }

  /**
   * Opens the asset through the application context and reuses the stream overload; an asset that
   * cannot be opened is logged as a warning and gives false.
   */
  static public boolean copyAssetsFile( String src, File dst )
  {
    InputStream in=null;
    
    try
    {
      in = MainActivity.getAppContext().getAssets().open(src);
    }
    catch ( Exception err )
    {
      MyLog.w("Failed to open asset "+src+", exception:"+err);
      return false;
    }

    boolean res = copyFile( in, dst );

    try
    {
      in.close();
    }
    catch (Exception err)
    {
    }

    return res;
  }

  /**
   * Instance method, unlike the static helpers, that copies in 1 KiB chunks and lets any
   * IOException reach the caller.
   */
  public void copy(File src, File dst) throws IOException
  {
    InputStream in = new FileInputStream(src);
    OutputStream out = new FileOutputStream(dst);

    // Transfer bytes from in to out
    byte[] buf = new byte[1024];
    int len;

    while ((len = in.read(buf)) > 0)
    {
      out.write(buf, 0, len);
    }

    in.close();
    out.close();
  }

  /**
   * First writes the system info to the native log through ToNative.LogI, then gathers the log
   * files and offers them through an ACTION_SEND_MULTIPLE chooser. Any exception is logged and
   * shown in an error dialog built on the given context.
   */
  private static void realSendEmailWithLog(Context context)
  {
    try {
      File tempStorage = getFileProviderStorageDirForLogs(context);

      logSystemInfo(new LogInterface() {
        @Override
        public void i(String s) {
          ToNative.LogI(s);
        }
      });

      Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      emailIntent.setType("text/plain");
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, ToNative.TextNotTranslated("free@home Android log"));
      emailIntent.putExtra(Intent.EXTRA_TEXT, ToNative.TextNotTranslated("Android log"));
      emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, copyLogsToStorageDir(context, tempStorage));
      // FLAG_GRANT_READ_URI_PERMISSION lets the app that receives the intent open the FileProvider
      // content URIs attached above.
      emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);

      MainActivity.getInstance().startActivity(Intent.createChooser(emailIntent, ToNative.LangStringByName("DebugSendLog")));
    }
    catch (Exception e) {
      MyLog.e("Error while trying to send log, exception: " + e );
      String stacktrace_as_string = getStringFromException( e );
	    MyLog.e("Stacktrace: " + stacktrace_as_string);		
  				
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
  
      builder.setTitle(R.string.ErrorDialogCaptionError);
      builder.setMessage("An error occurred while trying to send a mail with logs. Details:\n" + e);
      builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        }
      });
    
      builder.show();
    }
  }

    /**
     * Immutable holder for a web log: subject and description become the intent's subject and
     * text, and data is written out as the attachment.
     */
    public static class WebViewLogData
    {
        public final String subject;
        public final String description;
        public final String data;

        public WebViewLogData(String subject, String description, String data)
        {
            this.subject = subject;
            this.description = description;
            this.data = data;
        }
    }

    /**
     * Writes weblog.data as UTF-8 to weblog.json in the cache log directory, replacing any earlier
     * file, and shares that single file the same way as realSendEmailWithLog. A null field in
     * weblog, or any I/O failure, ends in the error dialog.
     */
    public static void sendWeblogWithContents(Context context, WebViewLogData weblog)
    {
        try {
            File tempStorage = getFileProviderStorageDirForLogs(context);

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, weblog.subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, weblog.description);

            ArrayList<Uri> intentData = new ArrayList<>();

            File temp = new File(tempStorage, "weblog.json");

            try (FileOutputStream stream = new FileOutputStream(temp)) {
                stream.write(weblog.data.getBytes(StandardCharsets.UTF_8));
            }

            intentData.add(FileProvider.getUriForFile(context, FILEPROVIDER_AUTHORITY,  temp));

            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, intentData);

            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            MainActivity.getInstance().startActivity(Intent.createChooser(emailIntent, ToNative.LangStringByName("DebugSendLog")));
        }
        catch (Exception e) {
            MyLog.e("Error while trying to send web log, exception: " + e);
            String stacktrace_as_string = getStringFromException( e );
            MyLog.e("Stacktrace: " + stacktrace_as_string);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.ErrorDialogCaptionError);
            builder.setMessage("An error occurred while trying to send logs. Details:\n" + e);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });

            builder.show();
        }
    }

  /**
   * Builds the attachment list in a fixed order: native log content as calritec_android.log, then
   * widget.log if present, then the zipped logcat if it could be made, then the two geofencing
   * logs if present. Files from the private files directory are copied into fileDir first, because
   * FileProvider can only hand out URIs for the directories it serves.
   */
  private static ArrayList<Uri> copyLogsToStorageDir(Context ctx, File fileDir) throws IOException {
    String privatePath = MainActivity.getInstance().getFilesDir().getAbsolutePath();
    String logContent = ToNative.LogFileContent();

    File file = new File(fileDir, "calritec_android.log");

    try (FileOutputStream stream = new FileOutputStream(file)) {
      stream.write(logContent.getBytes(StandardCharsets.UTF_8));
    }

    ArrayList<Uri> intentData = new ArrayList<>();

    intentData.add(FileProvider.getUriForFile(ctx, FILEPROVIDER_AUTHORITY,  file));

    File files[] = new File[]{new File(privatePath, "widget.log")};

    for (File f: files) {
      if (f.isFile()) {
        File temp = new File(fileDir, f.getName());

        copyFile(f, temp);
        intentData.add(FileProvider.getUriForFile(ctx, FILEPROVIDER_AUTHORITY,  temp));
      }
    }

    File logcatFile = makeLogcatFile(fileDir);

    if (logcatFile != null)
      intentData.add(FileProvider.getUriForFile(ctx, FILEPROVIDER_AUTHORITY,  logcatFile));

    String geofencingLogName = "geofencing";

    files = new File[]{new File(privatePath, geofencingLogName + ".log"), new File(privatePath, geofencingLogName + "_service.log")};

    for (File f: files) {
      if (f.isFile()) {
        File temp = new File(fileDir, f.getName());

        copyFile(f, temp);
        intentData.add(FileProvider.getUriForFile(ctx, FILEPROVIDER_AUTHORITY,  temp));
      }
    }

    return intentData;
  }

  /**
   * Shows a toast, then runs the collection 100 ms later through a Handler bound to the calling
   * thread's Looper, so the toast can appear before the slow work starts. It must be called on a
   * thread that has a Looper, such as the main thread.
   */
  static void sendEmailWithLog(final MainActivity activity){
    Toast.makeText(MainActivity.getAppContext(), "Collecting data", Toast.LENGTH_LONG).show();

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        realSendEmailWithLog(activity);
      }
    }, 100);
  }

  /**
   * Runs logcat with -d (dump the buffer and exit), time-stamped output, every tag at verbose
   * level and stderr merged in. Each line plus "\n" goes into a logcat.txt entry inside
   * calritec-logcat.zip. Returns null if outputDir is missing, the file cannot be created, or any
   * I/O fails; in the last case the partial zip is deleted. The process is destroyed in every case
   * once it has started.
   */
  private static File makeLogcatFile(File outputDir) {
    if (!outputDir.exists()) {
      MyLog.e("Cannot make logcat file, output directory " + outputDir.getAbsolutePath() + " does not exist.");
      return null;
    }
    
    File out = new File(outputDir, "calritec-logcat.zip");
    FileOutputStream outStream;
    try {
      outStream = new FileOutputStream(out);
    } catch (FileNotFoundException e) {
      MyLog.e("Failed to create output file for logcat. Exception: " + e);
      return null;
    }
    ProcessBuilder builder = new ProcessBuilder("logcat", "-d", "-v", "time", "*:V");
    builder.redirectErrorStream(true);

    Process logcat = null;

    try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outStream))){
      zipOutputStream.putNextEntry(new ZipEntry("logcat.txt"));

      logcat = builder.start();

      BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
      byte[] newline = new byte[]{'\n'};

      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        // getBytes() with no argument encodes with the platform default charset.
        byte[] bytes = line.getBytes();

        zipOutputStream.write(bytes, 0, bytes.length);
        zipOutputStream.write(newline, 0, newline.length);
      }

      zipOutputStream.closeEntry();
    } catch (IOException e) {
      MyLog.e("Failed to make logcat file, exception: " + e);

      if (!out.delete()) {
        MyLog.w("Failed to remove temporary logcat output file");
      }

      return null;
    } finally {
      if (logcat != null) {
        logcat.destroy();
      }
    }

    MyLog.d("Finished writing logcat to " + out.getAbsolutePath());
    
    return out;
  }

  /**
   * Dialog for editing the cloud domain config string: OK stores the edited text and saves the
   * config, Abort cancels. Fonts are applied only after show(), because an AlertDialog's message
   * view is found only once its content has been created.
   */
  static void showChangeCloudDomainAlertView()
  {
    final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.getInstance());

    alert.setTitle(ToNative.TextNotTranslated("Cloud domain"));

    final EditText input = new EditText(MainActivity.getAppContext());

    input.setText(ToNative.CfgGetString(ToNative.FHConfigIndex.FH_CI_CLOUDDOMAIN));
    input.setTextColor(Color.BLACK);
    input.setBackgroundColor(Color.LTGRAY);
    input.setMaxLines(1);
    // The no-suggestions flag plus the visible-password variation stop the keyboard from
    // suggesting or autocorrecting the domain text.
    input.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    alert.setView(input);

    alert.setPositiveButton(ToNative.LangStringByName("OK"), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        ToNative.CfgSetString(ToNative.FHConfigIndex.FH_CI_CLOUDDOMAIN, input.getText().toString());
        ToNative.CfgSave();
      }
    });

    alert.setNegativeButton(ToNative.LangStringByName("Abort"),
                            new DialogInterface.OnClickListener()
                            {
                              public void onClick(DialogInterface dialog, int whichButton)
                              {
                                dialog.cancel();
                              }
                            });

    AlertDialog dialog = alert.create();

    dialog.show();

    setDialogFonts(dialog);
  }

  /**
   * Mixes runtime values from ApplicationInfo with fixed strings that are written as they stand
   * and not read from the package.
   */
  private static void logApplicationInfo(LogInterface logger) {
    ApplicationInfo appInfo = MainActivity.getInstance().getApplicationInfo();

    logger.i("  General application info");
    logger.i("    Package name: " + MainActivity.getInstance().getPackageName());
    logger.i("    Build flavor: abbWorld");
    logger.i("    Process name: " + appInfo.processName);
    logger.i("    Version name: 3.0.6");
    logger.i("    Version code: 179");
    logger.i("    Git hash: 9d0f146b31ca33f8f3ff41eb29d0fddede3d8ae5");
    logger.i("    Package code path: " + MainActivity.getInstance().getPackageCodePath());
    logger.i("    Private data directory: " + appInfo.dataDir);
    logger.i("    Source directory: " + appInfo.sourceDir);
    logger.i("    Target SDK version: " + appInfo .targetSdkVersion);
  }

  /**
   * Runtime figures are in bytes; the ActivityManager memory classes are in megabytes.
   */
  private static void logMemoryInfo(LogInterface logger) {
    logger.i("  Device information ");

    Runtime r = Runtime.getRuntime();

    // This is the maximum heap size system allows the application to allocate. "Native" memory requested via NDK isn't taken into account here.
    logger.i("    Max memory:   " + r.maxMemory());
    // The current free heap size
    logger.i("    Free memory:  " + r.freeMemory());
    // This is the current heap size
    logger.i("    Total memory: " + r.totalMemory());

    ActivityManager activityManager = (ActivityManager)MainActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

    if (activityManager != null) {
      logger.i("    Memory class:       " + activityManager.getMemoryClass());
      logger.i("    Large memory class: " + activityManager.getLargeMemoryClass());
    }
  }

  private static void logDisplayInfo(LogInterface logger) {
    DisplayMetrics display = MainActivity.getInstance().getResources().getDisplayMetrics();

    // The mask keeps only the size bits of screenLayout, so the switch can compare them with the
    // SCREENLAYOUT_SIZE constants.
    int screenSizeLayout = (MainActivity.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

    String sizeString;
    switch(screenSizeLayout)
    {
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        sizeString = "SCREENLAYOUT_SIZE_NORMAL";
        break;
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
        sizeString = "SCREENLAYOUT_SIZE_SMALL";
        break;
      case Configuration.SCREENLAYOUT_SIZE_LARGE:
        sizeString = "SCREENLAYOUT_SIZE_LARGE";
        break;
      case Configuration.SCREENLAYOUT_SIZE_XLARGE:
        sizeString = "SCREENLAYOUT_SIZE_XLARGE";
        break;
      default:
        sizeString = "SCREENLAYOUT_SIZE_UNDFINED";
    }

    logger.i("  Display info:");
    logger.i("    Display metrics: " + display.toString() + "; densityDPI=" + display.densityDpi);
    logger.i("    Screen size is: " + sizeString);

    // isTablet is only asked once setIsTablet has run, which keeps this logging from raising
    // isTablet's fatal log.
    if (mIsTablet != -1) {
      boolean isTablet = isTablet();
      logger.i("    Handle device as " + (isTablet ? "TABLET" : "SMARTPHONE"));
    }
  }

  private static void logPlatformInfo(LogInterface logger) {
    logger.i("  Platform info");
    logger.i("    System: Android/" + android.os.Build.VERSION.RELEASE + android.os.Build.VERSION.CODENAME + ", SDK: " + android.os.Build.VERSION.SDK_INT);
    logger.i("    Manufacturer: " + android.os.Build.MANUFACTURER);
    logger.i("    Model: " + android.os.Build.MODEL);
    logger.i("    Product: " + android.os.Build.PRODUCT);
    logger.i("    Brand: " + android.os.Build.BRAND);
    logger.i("    Device: " + android.os.Build.DEVICE);

    if (android.os.Build.VERSION.SDK_INT >= 21) {
      logger.i("    ABIS: " + TextUtils.join(" ", android.os.Build.SUPPORTED_ABIS));
    } else {
      logger.i("    ABI: " + android.os.Build.CPU_ABI);
    }
  }

  /**
   * Writes application, platform, memory and display sections in that order between dashed
   * separator lines; the logger decides where the lines go.
   */
  static void logSystemInfo(LogInterface logger) {
    logger.i("--------------------------------------------");

    logApplicationInfo(logger);

    logger.i("--------------------------------------------");

    logPlatformInfo(logger);

    logger.i("--------------------------------------------");

    logMemoryInfo(logger);

    logger.i("--------------------------------------------");

    logDisplayInfo(logger);

    logger.i("--------------------------------------------");
  }

  // checks for VPN connections
  public static boolean isVPNActive(Context ctx)
  {
    // Returns true as soon as any known network reports VPN transport. Networks without
    // capabilities are skipped, and a missing connectivity service gives false.
    ConnectivityManager connMgr =  (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

    if ( connMgr == null )
      return false;

    boolean VPN=false;

    Network[] nets = connMgr.getAllNetworks();

    for (Network net: nets)
    {
      NetworkCapabilities nc = connMgr.getNetworkCapabilities(net);

      if ( nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) )
      {
        VPN=true;
        break;
      }
    }

    return VPN;
  }

  /**
   * Sets the regular typeface on the given TextView or, for a ViewGroup, on every TextView below
   * it. Buttons and EditTexts are included because they extend TextView. Objects of any other type
   * are ignored.
   */
  public static void setViewFont(Object view)
  {
    if (view instanceof TextView)
    {
      TextView v = (TextView) view;
      v.setTypeface(getTypeface());
    }
    else if (view instanceof ViewGroup)
    {
      ViewGroup vg = (ViewGroup) view;
      int count = vg.getChildCount();

      for (int i = 0; i < count; ++i)
      {
        setViewFont(vg.getChildAt(i));
      }
    }
  }

  /**
   * Starts at the parent of the message view and climbs while the next parent exists and is a
   * View. It stops at the highest View ancestor, whose own parent is null or not a View, and
   * applies the font to that whole tree. Does nothing if the dialog has no message view yet.
   */
  public static void setDialogFonts(AlertDialog dialog)
  {
    TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
    ViewParent v;

    if (messageView == null)
      return;

    v = messageView.getParent();

    while ((v.getParent() != null) &&
           (v.getParent() instanceof ViewGroup || v.getParent() instanceof View))
    {
      v = v.getParent();
    }

    setViewFont(v);
  }

  /**
   * Replaces the view's background with an opaque white shape whose corner radius is given in dp
   * and converted with dpToPixel.
   */
  public static void roundCorners(View v, int radiusDP)
  {
    GradientDrawable gd = new GradientDrawable();

    gd.setCornerRadius(Utils.dpToPixel(radiusDP));
    gd.setColor(0xffffffff);

    v.setBackground(gd);
  }

  public static void roundCorners(View v)
  {
    // The default corner radius is 8 dp.
    roundCorners( v, 8 );
  }

  private static boolean isSuperSUInstalled()
  {
    // Lists only activities that appear in the launcher, so a package without a launcher activity
    // is not found by this check.
    final Intent intent = new Intent(Intent.ACTION_MAIN, null);

    intent.addCategory(Intent.CATEGORY_LAUNCHER);

    final List<ResolveInfo> pkgAppsList = MainActivity.getAppContext().getPackageManager().queryIntentActivities(intent, 0);

    for (ResolveInfo ri: pkgAppsList)
    {
      if (ri.activityInfo.packageName.equals("eu.chainfire.supersu"))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Looks for a regular file named "su" in each PATH entry, adding a trailing slash when it is
   * missing; no PATH gives false.
   */
  private static boolean findSUCommand()
  {
    String PATH = System.getenv("PATH");

    if (PATH == null)
    {
      return false;
    }

    String[] pathElements = PATH.split(":");

    for (String dirname: pathElements)
    {
      if ( dirname.endsWith("/") == false )
      {
        dirname += "/";
      }

      File suFile = new File(dirname + "su");

      if (suFile.isFile())
      {
        ToNative.LogI("su found in " + dirname);
        return true;
      }
    }

    return false;
  }

  /**
   * Root heuristic: true if su is found on PATH, otherwise true if the specific package is
   * installed; the reason is written to the native log.
   */
  public static boolean checkRooted()
  {
    if (findSUCommand())
    {
      ToNative.LogI("su command found");
      return true;
    }
    else
    {
      if (isSuperSUInstalled())
      {
        ToNative.LogI("eu.chainfire.supersu is installed");
        return true;
      }
    }

    return false;
  }

  // Android does not have an API made for the tablet/Smartphone distinction...
  public static boolean calculateIsTablet(Context ctx)
  {
    // Works in dp. Example: 1280x800 px at density 1.0 with a 24 dp status bar gives largest 1280
    // and smallest 800-24 = 776, which counts as a tablet. A 1920x1080 phone at density 3.0 gives
    // 640x360 dp, which does not.
    float density  = ctx.getResources().getDisplayMetrics().density;
    float dpHeight = ctx.getResources().getDisplayMetrics().heightPixels / density;
    float dpWidth  = ctx.getResources().getDisplayMetrics().widthPixels / density;

    float smallestWidth = dpWidth < dpHeight ? dpWidth : dpHeight;
    float largestWidth  = dpWidth < dpHeight ? dpHeight : dpWidth;

    // we subtract the status bar height from the smaller dimension
    int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");

    // getIdentifier returns 0 when the resource does not exist, and then the status bar
    // subtraction is skipped.
    if (resId > 0)
    {
      int statusbar_height = ctx.getResources().getDimensionPixelSize(resId);

      // Only the smaller side is reduced, so the 600 dp threshold below applies to the space left
      // after the status bar.
      smallestWidth -= statusbar_height / density;
    }

    return largestWidth >= 928 && smallestWidth >= 600;
  }

  /**
   * Reads the whole file with one read call into a buffer sized from file.length(). It returns
   * null if the file is missing, if fewer bytes arrive than expected, or after logging an
   * IOException.
   */
  public static byte[] readFile(File file)
  {
    if (!file.exists())
      return null;

    try
    {
      byte[] buffer = new byte[(int) file.length()];
      BufferedInputStream f = new BufferedInputStream(new FileInputStream(file));

      int bytesRead = f.read(buffer, 0, buffer.length);

      if ( bytesRead != buffer.length )
      {
        MyLog.e("Utils.readFile(): Read "+bytesRead+" bytes from file "+file.getAbsolutePath()+ ", but expected "+buffer.length);

        f.close();
        return null;
      }

      f.close();

      return buffer;
    }
    catch (IOException e)
    {
      MyLog.e("Utils.readFile(): Failed to read file " + file.getAbsolutePath() + ": " + e);
      String stacktrace_as_string = getStringFromException( e );
      MyLog.e("Stacktrace: " + stacktrace_as_string);
    }

    return null;
  }

  /**
   * Fixed answers: both of these checks always return true.
   */
  public static boolean isABBVariant() {
    return true;
  }

  public static boolean supportsWidget() {
    return true;
  }

  /**
   * Reads settings.conf from the files directory, joins its lines without separators and parses
   * them as one JSON object. If the flag is present its value is returned; otherwise fallbackValue
   * is returned, which may be null. A missing file, bad JSON or a value that is not a boolean also
   * gives fallbackValue, after a warning is logged.
   */
  public static Boolean readBooleanFlagFromConfigAllowNull(Context context, String flagName, Boolean fallbackValue)
  {
    File fConf = new File(context.getFilesDir().getAbsolutePath(), "settings.conf");

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fConf), StandardCharsets.UTF_8)))
    {
      StringBuilder result = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null)
      {
        result.append(line);
      }

      JSONObject settings = new JSONObject(result.toString());

      if (settings.has(flagName))
      {
        return settings.getBoolean(flagName);
      }

      return fallbackValue;
    }
    catch (IOException e)
    {
      MyLog.w("readBooleanFlagFromConfig: IOException while trying to read settings.conf: " + e);
    }
    catch (JSONException e)
    {
      MyLog.w("readBooleanFlagFromConfig: Failed to parse settings.conf json: " + e);
    }

    return fallbackValue;
  }

  /**
   * Primitive wrapper around the nullable variant; the fallback is boxed before the call and
   * unboxed on return.
   */
  public static boolean readBooleanFlagFromConfig(Context context, String flagName, boolean fallbackValue) {
    Boolean result = readBooleanFlagFromConfigAllowNull(context, flagName, fallbackValue);

    if (result == null) {
      return fallbackValue;
    }

    return result;
  }

  /**
   * Returns the full stack trace, with causes, as text for the log lines above.
   */
  static String getStringFromException( Throwable e )
  {
    StringWriter writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer));

    return writer.toString();
  }

  /**
   * Returns the "logs" directory under the app cache, creating it if needed; a failed creation is
   * only logged, and the directory is still returned.
   */
  static File getFileProviderStorageDirForLogs(Context ctx)
  {
      // NOTE: The directories which can be used for the FileProvider are only a very small subset of the available directores on android.
      File calritecDir = new File( ctx.getCacheDir(), "logs" );
      if (!calritecDir.exists() && !calritecDir.mkdirs()) {
        MyLog.e("Failed to create output directory for logs, will probably fail to write logs.");
      }

      return calritecDir;
  }
  
  /**
   * Reads the "DebugMode" key from settings.conf, treating a missing key as false, and only ever
   * switches debug logging on, never off. A missing file or bad JSON logs a warning and leaves the
   * flag unchanged.
   */
  public static void readIsDebugVersionFromConfig(Context ctx)
  {
    File fConf = new File( ctx.getFilesDir().getAbsolutePath(), "settings.conf" );

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream( fConf ), StandardCharsets.UTF_8)))
    {
      StringBuilder result = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null)
      {
        result.append(line);
      }

      JSONObject settings = new JSONObject(result.toString());

      boolean isDebugMode = settings.optBoolean("DebugMode", false);

      if (isDebugMode)
      {
        MyLog.i("DebugMode activated in settings, enable logging.");
        MyLog.m_EnableDebug=true;   
      }        
    }
    catch (IOException e)
    {
      MyLog.w("IOException while trying to read settings.conf: "+e);
    }
    catch (JSONException e)
    {
      MyLog.w("Failed to parse settings.conf json: "+e);
    }  
  }
};
