/*
 * Sends a password check outcome to the reader listener as callback action 220, with "validpass"
 * set to the given flag; exceptions are dropped.
 */
package com.IxraNia;

import android.os.Bundle;

final class PasswordValidationTask
  implements Runnable
{
  private boolean validPassword;
  private XLSXReader reader;

  PasswordValidationTask(XLSXReader reader, boolean validPassword)
  {
	this.reader = reader;
    this.validPassword = validPassword;
  }

  public final void run() {
	  try {
		  Bundle args = new Bundle();
		  args.putBoolean("validpass", validPassword);
		  reader.readerListener.callbackAction(220, args, null);
		  return;
	  }
	  catch (Exception e) {
		  return;
    } 
  } 
}
