/*
 * Validates the name chosen in a FileSelector when its save or load button is clicked. It builds
 * the full path from the selector's current folder and checks that path on the file system for the
 * given operation. A failed check shows a short centered Toast and leaves the selector open. A
 * passing check hands the path to the selector's file handler and then dismisses the selector.
 */
package com.samsung.sprc.fileselector;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.R;

import java.io.File;

public class SaveLoadClickListener implements View.OnClickListener {
	private final FileOperation mOperation;
	private final FileSelector mFileSelector;
	private final Context mContext;

	public SaveLoadClickListener(FileOperation operation,
			FileSelector fileSelector, Context context) {
		mOperation = operation;
		mFileSelector = fileSelector;
		mContext = context;
	}

	@Override
	public void onClick(View v) {
		String fileName = mFileSelector.getSelectedFileName();
		if (checkFileName(fileName)) {
			String filePath = mFileSelector.getCurrentLocation()
					.getAbsolutePath() + File.separator + fileName;
			// Zero means no problem was found; any resource id set below turns the click into an
			// error message instead of handling the file.
			int message = 0;
			File selectedFile = new File(filePath);
			switch (mOperation) {
			case SAVE:
				// Saving to a file that does not exist yet is allowed; only an existing file that
				// cannot be written blocks the save.
				if (selectedFile.exists() && !selectedFile.canWrite()) {
					message = R.string.cannotSaveFileMessage;
				}
				break;
			case LOAD:
				if (!selectedFile.exists()) {
					message = R.string.missingFile;
				} else if (!selectedFile.canRead()) {
					message = R.string.accessDenied;
				}
				break;
			}

			if (message != 0) {
				Toast toast = Toast.makeText(mContext, message,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
			    toast.show();
			} else {
				mFileSelector.mOnHandleFileListener.handleFile(filePath);
				mFileSelector.dismiss();
			}
		}
	}

	/**
	 * An empty name shows an information dialog and returns false, so onClick stops before any
	 * path is built.
	 */
	boolean checkFileName(String fileName){
		if (fileName.length() == 0) {
			AlertDialog.Builder infoDialog = new AlertDialog.Builder(mContext);
			infoDialog.setTitle(R.string.information);
			infoDialog.setMessage(R.string.fileNameFirstMessage);
			infoDialog.setNeutralButton(R.string.okButtonText, null);
			infoDialog.show();
			return false;
		}
		return true;
	}
}
