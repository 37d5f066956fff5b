/*
 * Runs a listener after a delay given in seconds, once or repeatedly, on an Android Handler.
 * start() posts the shared Runnable, which reposts itself while repeating, and stop() removes it
 * and clears the handler and runnable.
 */
package calritec;

import android.os.Handler;

public class BJTimer
{
	public interface OnTimeoutListener
	{
		void timeout(BJTimer timer);
	}
	
	private Handler m_Handler= null;
	private Runnable m_Runnable= null;
	private boolean m_Repeat= false;
	private OnTimeoutListener m_Listener= null;
	private float m_Interval= 0.0f;
	private Object m_UserData= null;
	
	public BJTimer(float interval, boolean repeat, Object userData, OnTimeoutListener listener)
	{
		m_Listener= listener;
		m_Interval= interval;
		m_Repeat= repeat;	
		m_Handler= new Handler();
		
		m_UserData= userData;
		
		m_Runnable= new Runnable()
		{
			@Override
			public void run()
			{
				// Once stop() has nulled the handler, a run returns without calling the listener.
				if (m_Handler != null)
				{
					m_Listener.timeout(BJTimer.this);

					if (m_Repeat)
					{
						m_Handler.postDelayed(m_Runnable, (int) (m_Interval * 1000.0f));
					}
				}
			}
		};
	}

	public void start()
	{
		// Seconds are converted to milliseconds and truncated: 1.5 gives 1500, and 0.0004 gives 0.
		m_Handler.postDelayed(m_Runnable, (int) (m_Interval *  1000.0f));
	}

	public void stop()
	{
		m_Handler.removeCallbacks(m_Runnable);
		m_Repeat= false;
		m_Handler= null;
		m_Runnable= null;
	}

	public Object userData()
	{
		return m_UserData;
	}
}
