/*
 * Waits for the open thread to end, clears the converter, then reopens the document from the new
 * path.
 */
package com.IxraNia;

final class ReloadTask
  implements Runnable
{
  private String path;
  private XLSXReader reader;

  ReloadTask(XLSXReader reader, String path)
  {
	this.reader = reader;
    this.path = path;
  }

  public final void run()
  {
		try {
			reader.openThread.join();
			reader.setConverter(null);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		this.reader.documentPath = path;
		reader.openDocument();
  }
}
