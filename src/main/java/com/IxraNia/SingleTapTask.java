/*
 * Passes a tap's x and y to the reader listener's onSingleTap when one is set, printing any
 * exception instead of throwing it.
 */
package com.IxraNia;

final class SingleTapTask
  implements Runnable
{
  private int tapY;
  private int tapX;
  private XLSXReader reader;

  SingleTapTask(XLSXReader reader, int x, int y)
  {
	this.reader = reader;
	tapX = x; tapY = y;
  }

  public final void run()
  {
    try
    {
      if (reader.readerListener != null) {
    	  reader.readerListener.onSingleTap(tapX, tapY);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
