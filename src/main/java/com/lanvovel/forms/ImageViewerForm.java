/*
 * Decodes an image passed as a byte array under IMAGE_BLOB in the launching intent and shows it;
 * the form closes at once if that extra is absent.
 */
package com.lanvovel.forms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import fargosystems.otg.R;

public class ImageViewerForm extends Form {
	
	public static final String IMAGE_BLOB = "ImageBlob";
	
	private ImageView mImageView = null;
	
	@Override
	public void setContentView() {
		setContentView(R.layout.f_imageviewer);
	}

	@Override
	protected void setControlReferences() {
		mImageView = (ImageView) findViewById(R.id.img_imageviewer_image);
	}

	@Override
	public void setupEventHandlers() {
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		Intent intent;
		
		intent = getIntent();
		if (intent.hasExtra(IMAGE_BLOB) == false) {
			// Nothing to view so close
			finish();
			return;
		}
		
		byte[] blobImage = intent.getByteArrayExtra(IMAGE_BLOB);
		
		// decodeByteArray returns null for data it cannot decode, which leaves the image view
		// empty.
		Bitmap bitmap = BitmapFactory.decodeByteArray(blobImage, 0, blobImage.length);
		mImageView.setImageBitmap(bitmap);
	}
}
