/*
 * Builds an alert dialog with an error icon and one OK button. Its title and message come from the
 * fragment arguments under MainActivity's TITLE_KEY and MESSAGE_KEY. Pressing OK only logs the
 * acknowledgement, and the dialog then closes.
 */
package com.fenvavan.prodigy2L;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public class AlertDialogFragment extends DialogFragment 
  {
  private static final String   DEFAULT_MESSAGE = "Message";
  private static final String   DEFAULT_TITLE = "Title";
  private static final String   LOG_TAG = "AlertDialogFragment";

  /**
   * Callers put the title and message into the Bundle before calling this method.
   */
  public static AlertDialogFragment newInstance (
      Bundle        arguments )
    {
    AlertDialogFragment fragment = new AlertDialogFragment();
    
    fragment.setArguments(arguments);

    return fragment;
    }

  @Override
  public Dialog onCreateDialog (
      Bundle        savedInstanceState )
    {
    String  message;
    String  title;
    Bundle  arguments;
    
    arguments = getArguments();

    // A missing key falls back to the placeholder text "Title" or "Message" instead of failing.
    title = arguments.getString(MainActivity.TITLE_KEY, DEFAULT_TITLE);
    message = arguments.getString(MainActivity.MESSAGE_KEY, DEFAULT_MESSAGE);

    return new AlertDialog.Builder(getActivity())
      .setIcon(android.R.drawable.stat_notify_error)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() 
        {
        @Override
        public void onClick(
            DialogInterface   dialog,         
            int               whichButton)
          {
          Log.d(LOG_TAG, "user acknowledged");
          }
        })
      .create();
    }
  }
