/*
 * Opens the reader's file with the detected file type. When detectType gives -1 and the file has a
 * known BIFF type, it sends action 19 with OLD_FORMAT instead. Other failures are reported as
 * OPEN_ERROR. The handler holds a reference for the run.
 */
package com.IxraNia;

import com.quaviza.format.BiffType;
import com.quaviza.format.FormatDetector;
import com.quaviza.result.ResultCode;

final class OpenBookTask
  implements Runnable
{
  private XLSXReader reader;

  OpenBookTask(XLSXReader reader)
  {
    this.reader = reader;
  }

  public final void run()
  {
    try
    {
      reader.handler.ref();
      reader.fileType = FormatDetector.detectType(reader.getFilePath());
      if (reader.fileType == -1)
      {
        BiffType t = FormatDetector.detectBiffType(reader.getFilePath());
        if (t != BiffType.UNKNOWN)
        {
          reader.sendAction(19, null, ResultCode.OLD_FORMAT);
          return;
        }
      }
      reader.handler.openBook(reader.fileType);
      return;
    }
    catch (Exception e)
    {
      reader.reportError(ResultCode.OPEN_ERROR, "XLSXReader", e);
      return;
    }
    finally {
        // finally also runs after the OLD_FORMAT return and after the catch, so the reference
        // taken at the start is released on those paths too.
        reader.handler.unref();
    }
  }
}
