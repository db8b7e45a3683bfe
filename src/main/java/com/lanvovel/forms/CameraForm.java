/*
 * Runs a camera screen: it opens the device camera on resume, shows a live preview in a
 * SurfaceView and captures a JPEG that is rotated to the display rotation and re-encoded. The user
 * then reviews the shot and saves it under a chosen name to the temp directory, and the written
 * path goes back to the caller. The current mode lives only in button visibility: Save shown means
 * a capture is under review. The camera gets its parameters once per opening, when the surface
 * reports its size, and onPause releases it.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.services.FileWriter;

import fargosystems.otg.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class CameraForm extends Form 
{
	private SurfaceView msvCamera = null;
	private SurfaceHolder mshSurfaceHolder = null;
	private Button mcmdCamera;
	private Button mcmdSave;
	private Context mContext;
	
	/**
	 * Null whenever no camera is held: before onResume opens one, after onPause releases it, or
	 * when opening failed.
	 */
	private Camera mcmCamera = null;
	/**
	 * True once initPreview has applied sizes to the current camera; startPreview does nothing
	 * until then, so the first preview waits for the surface to report its size.
	 */
	private boolean mblnCameraConfigured = false;
	/**
	 * Rotated, re-encoded JPEG bytes of the latest capture; Save writes these.
	 */
	private byte[] mbytLastCapture=null;

	@Override
	public void setupEventHandlers() 
	{
		// setViewClickListener skips null views, so setControlReferences must have filled these
		// fields first or no listener is attached.
		setViewClickListener(mcmdCamera);
		setViewClickListener(mcmdSave);
		setViewClickListener(msvCamera);
	}

	@Override
	public void setContentView() 
	{
		this.setContentView(R.layout.f_camera);
	}

	@Override
	public void setControlReferences() 
	{
		msvCamera 	 = (SurfaceView)findViewById(R.id.sfc_camera_camera);
		mshSurfaceHolder = msvCamera.getHolder();
		// surfaceChanged in this callback is what configures the camera and starts the first
		// preview.
		mshSurfaceHolder.addCallback(surfaceCallback);
		// Older Android versions need push buffers for a camera preview surface; newer ones ignore
		// the setting.
		mshSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mcmdCamera  = (Button)findViewById(R.id.cmd_camera_camera);
		mcmdSave  	= (Button)findViewById(R.id.cmd_camera_save);
	}

	@Override
	public void initialize(Bundle savedInstanceState) 
	{
		// onPictureTaken uses this to reach the display service and a display context.
		mContext=this;
	}
	
	private void setViewClickListener(View v)
	{
		if (v!=null)
		{
			v.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// One listener class serves all three views, routing by view id.
					switch (v.getId()) 
					{
						case R.id.sfc_camera_camera:
							onScreenClicked();
							break;
						case R.id.cmd_camera_camera:
							onCameraButtonClicked();
							break;
						case R.id.cmd_camera_save:
							onSaveButtonClicked();
							break;
					}
				}
			});
		}
	}
	
	private void onScreenClicked()
	{
		// While the preview is live, a tap only triggers autofocus, with no result handled. While
		// reviewing a capture, a tap returns to the live preview. Without an open camera there is
		// nothing to focus and the tap does nothing.
		if (!getImagePreviewMode())
		{
			if (mcmCamera != null)
			{
				try
				{
					mcmCamera.autoFocus(null);
				}
				catch (RuntimeException ex)
				{
					// autoFocus fails while the preview is not running.
				}
			}
		}
		else
		{
			startPreview();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first leaves review mode for the live preview; only a Back from the live preview
		// closes the screen.
		if (getImagePreviewMode())
		{
			startPreview();
		}
		else
		{
			this.finish();
		}
	}
	
	private void onCameraButtonClicked()
	{
		try
		{
			// The picture arrives later in pictureCallback, which starts review mode once
			// mbytLastCapture holds it, so Save never writes an earlier capture.
			mcmCamera.takePicture(shutterCallback, null, pictureCallback);
		}
		catch (Exception ex)
		{
			// Any exception from the capture request, including one raised when no camera is open,
			// is reported through shout.
			this.shout(ex.getMessage());
		}
	}
	
	private void onSaveButtonClicked()
	{
		final EditText txtFileName = new EditText(this);
		txtFileName.setText(Global.compareDateFormat.format(new Date()) + ".jpg");
	    // Selects everything but the ".jpg" suffix, so typing replaces only the stem; for a
	    // 19-character default name, characters 0 to 15 are selected.
	    txtFileName.setSelection(0,txtFileName.getText().toString().length()-4);
	    final AlertDialog dialog = new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.Enter_Filename))
	        .setView(txtFileName)
	        .setPositiveButton(getString((R.string.Save)), new DialogInterface.OnClickListener() 
	        		{
	    			public void onClick(DialogInterface dialog, int whichButton) 
	    			{
	    				// The capture is written to the temp directory on Save, under the name in the field.
	    				String fullPath = writeToTempDirectory(mbytLastCapture,sanitizeStringForFileName(txtFileName.getText().toString()));
	    				Intent myIntent = new Intent();
	    				myIntent.putExtra("Path", fullPath);
	    				// The caller receives the written path in the "Path" extra with result
	    				// code RES_PICTURE_TAKEN.
	    				setResult(Global.RES_PICTURE_TAKEN, myIntent);
	    				finish();
	    			}
	        		})
	        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		        {
		        	public void onClick(DialogInterface dialog, int whichButton) 
		        	{
		        	}
		        })
		        .create();
	    // Shows the keyboard as soon as the dialog opens, ready to edit the selected name.
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    dialog.show();
	}
	
	private String sanitizeStringForFileName(String strEntered)
	{
		// Removes both slash kinds so the entered name stays one path component; every other
		// character is kept, and the result may be empty.
		return strEntered.replace("\\", "").replace("/", "");
	}
	
	private String writeToTempDirectory(byte[] bytArray, String strFileName) 
	{
		// Delegates to the FileWriter instance and returns the path it reports.
		return (FileWriter.getInstance(this).writeToTempDirectory(bytArray , strFileName));
	}
	
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
		public void onShutter() 
		{
		}
	};// ShutterCallback
 
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() 
	{
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			// takePicture was given no raw callback, so this receives only the JPEG data.
			CameraForm.this.onPictureTaken(data);
		}
	};// PictureCallback
		
	private void onPictureTaken(byte[] data)
	{
		try
		{
			Bitmap myBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			try
			{
					Display myDisplay = ((DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
					Context myDisplayContext = mContext.createDisplayContext(myDisplay);
					Resources rs = myDisplayContext.getResources(); 
					DisplayMetrics metrics = rs.getDisplayMetrics();
					Matrix m = new Matrix();
					// Maps the display rotation to a bitmap angle; for example ROTATION_90 gives
					// -90 and ROTATION_270 gives 90.
					int rotationAngle = getRotationAngle(myDisplay.getRotation());
					// Rotates about the bitmap centre; createBitmap applies the matrix to a new
					// bitmap, so a 1024x768 capture turned -90 comes out 768x1024.
					m.preRotate(rotationAngle, myBitmap.getWidth()/2f, myBitmap.getHeight()/2f);
					myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), m, true);
			
			}catch (Exception ex)	{
				this.shout("Test method encounters Exception");
				General.logError(this.mContext, ex, "CameraForm", "onPictureTaken's new method");  
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Re-encodes at full JPEG quality, so the stored bytes reflect the rotation.
			myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			mbytLastCapture = bos.toByteArray();
			// Set only after mbytLastCapture holds the new bytes; takePicture leaves the preview
			// stopped until a tap or Back calls startPreview.
			setImagePreviewMode(true);
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		catch(Exception ex)
		{
			this.shout(ex.getMessage());
		}
	}
	
	private boolean getImagePreviewMode()
	{
		// Review mode is not a separate flag; Save being visible is the state.
		return (mcmdSave.getVisibility()==View.VISIBLE);
	}
	
	private void setImagePreviewMode(boolean blnPreviewMode)
	{
		// Exactly one of the two buttons is visible in either mode.
		mcmdSave.setVisibility(blnPreviewMode ? View.VISIBLE : View.GONE);
		mcmdCamera.setVisibility(blnPreviewMode ? View.GONE : View.VISIBLE);
	}
	
	//================================================================================
	// Camera Framework Code
	//================================================================================

	@Override
	public void onPause()
	{
		// Releases the camera so other apps can open it, and nulls the field so onResume opens it
		// again. The camera opened then is configured anew when its surface is ready.
		if (mcmCamera!=null)
		{
			mcmCamera.stopPreview();
			mcmCamera.release();
			mcmCamera=null;
			mblnCameraConfigured=false;
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		if (mcmCamera==null)
		{
			try
			{
				// Camera.open opens the first back-facing camera; on failure the field stays null,
				// and only a log entry and a toast follow.
				mcmCamera = Camera.open();
			}
			catch (Exception ex)
			{
				General.logError(this,ex,"CameraForm","onResume");
				Toast.makeText(this,this.getString(R.string.Unable_to_connect_to_Camera), Toast.LENGTH_SHORT).show();
			}
		}
		
    	if (mcmCamera!=null)
    	{
			// After onPause has cleared the configured flag, this call does nothing and the
			// preview waits for initPreview.
			startPreview();
		}
	}

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() 
	{
		public void surfaceCreated(SurfaceHolder holder) 
		{
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 	
		{
			// The surface size bounds the preview size chosen in initPreview.
			initPreview(width, height);
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) 
		{
		}
	};

	private void initPreview(int width, int height) 
	{
		if (this.mcmCamera != null && mshSurfaceHolder.getSurface()!= null)
		{
			try
			{
				mcmCamera.setPreviewDisplay(mshSurfaceHolder);
			}
			catch (Throwable t)
			{ 
				// A failure here is only shown; configuration below still runs.
				Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
			}

			// Parameters are applied once per opened camera; onPause clears the flag on release.
			if (!mblnCameraConfigured) 
			{
				Camera.Parameters parameters = mcmCamera.getParameters();
				// Null when no supported size fits the surface, in which case the camera's default
				// preview size is left.
				Camera.Size size  = getBestPreviewSize(width, height, parameters);
				// Aims for a picture whose longer side is near 1024 pixels.
				Camera.Size psize = getClosestPictureSize(parameters, 1024);

				if (size != null) 
				{
					parameters.setPreviewSize(size.width, size.height);
				}
				parameters.setPictureSize(psize.width, psize.height);
				parameters.setPictureFormat(ImageFormat.JPEG);
				mcmCamera.setParameters(parameters);
		

				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) 
				{
					// In any non-landscape orientation the preview display is turned 90 degrees;
					// this runs only on first configuration.
					mcmCamera.setDisplayOrientation(90);
				}
				mblnCameraConfigured=true;
			}
		}
	}
	
	private void startPreview() 
	{
		if (mblnCameraConfigured && mcmCamera != null) 
		{
			mcmCamera.startPreview();
			setImagePreviewMode(false);
		}
	}

	private Camera.Size getBestPreviewSize(int width, int height,Camera.Parameters parameters) 
	{
		Camera.Size result = null;

		// Keeps the largest-area size whose width and height both fit the surface; for a 1920x1080
		// surface offering 1920x1080 and 1280x720, 1920x1080 wins. On equal areas the earlier size
		// stays.
		for (Camera.Size size: parameters.getSupportedPreviewSizes()) 
		{
			if (size.width<=width && size.height<=height) 
			{
				if (result != null) 
				{
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea) 
						result = size;
				} 
				else 
					result = size;
			}
		}
		return (result);
	}

	private Camera.Size getClosestPictureSize(Camera.Parameters parameters, int targetValue) 
	{
		Camera.Size result = null;
		// The first size is always taken, whatever its difference.
		int intOldDiff = Integer.MAX_VALUE;
		int intNewDiff;
		for (Camera.Size size : parameters.getSupportedPictureSizes()) 
		{
			// Distance of the longer side from the target; with 1024, 1280x960 scores 256 and
			// 800x600 scores 224, so 800x600 is preferred. Ties keep the earlier size.
			intNewDiff = Math.abs(targetValue - Math.max(size.width, size.height));
			if (result == null) 
			{
				result = size;
				intOldDiff = intNewDiff;
			} 
			else 
			{
				if (intNewDiff < intOldDiff) 
				{
					result=size;
					intOldDiff=intNewDiff;
				}
			}
		}
 		return (result);
	}			
    
	/**
	 * Converts an EXIF orientation constant to degrees; any value other than the three rotations
	 * gives 0.
	 */
	private static int exifToDegrees(int exifOrientation) 
	{
		int intReturn = 0;
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { intReturn = 90; } 
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  intReturn = 180; } 
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  intReturn = 270; }
		return intReturn;  
	}
	
	private int getRotationAngle(int surfaceRotation) {

	    int rotationAngle = 0;
     
	    // Any rotation value not listed leaves the angle at 0.
	    switch (surfaceRotation) {

        case Surface.ROTATION_0:

            rotationAngle = 0;
            break;

        case Surface.ROTATION_90:

            rotationAngle = -90;
            break;

        case Surface.ROTATION_180:

            rotationAngle = 180;
            break;

        case Surface.ROTATION_270:

            rotationAngle = 90;

            break; }

		return rotationAngle; }
	
}
