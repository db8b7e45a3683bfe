/*
 * Freehand drawing surface that records finger strokes into an off-screen bitmap and exports it as
 * JPEG or PNG bytes. onSizeChanged creates the bitmap and its canvas, paints them white and draws
 * any blob set earlier through setBlob, so strokes are committed only after it has run. A touch
 * runs down, move, up: down starts a path, moves extend it with curves that onDraw paints over the
 * bitmap, and up commits the path into the bitmap. The optional listener hears each of these steps
 * while the view is enabled.
 */
package com.lanvovel.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class DrawView extends View {

	public interface OnDrawListener {
		public void onDraw();
	}
	
    private Path mPath = null;
    private Paint mPaint = null;
    private Canvas mGraphics = null;
    private Bitmap mBitmap = null;

    private float mPreviousX;
    private float mPreviousY;
    private OnDrawListener mDrawListener;
    
    private boolean mblnDrawing = false;
    /**
     * Image bytes shown as the starting picture; they are only read in onSizeChanged, so they must
     * be set before the view is laid out.
     */
    private byte[] mbytBlob = null;
    /**
     * Set only by a move, so a tap with no movement draws a dot on up without marking the view as
     * drawn.
     */
    private boolean mblnHasDrawn = false;

    public boolean isDrawing()
    {
    	return mblnDrawing;
    }
    
    public boolean hasDrawn()
    {
    	return mblnHasDrawn;
    }
    
    /**
     * True when either preloaded bytes or a moved stroke exist, even if the preloaded bytes never
     * decoded into an image.
     */
    public boolean hasImage()
    {
    	if (mbytBlob != null && mbytBlob.length > 0)
    		return true;
    	else if (mblnHasDrawn)
    		return true;
    	else 
    		return false;
    }
    
    public byte[] getBlob()
    {
    	if (mBitmap != null) {
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	// Quality 100 is the highest JPEG setting, but the output is still lossy; an empty
	    	// array comes back before the bitmap exists.
	    	mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	    	return bos.toByteArray();
    	}
    	else
    		return new byte[]{};
    }
    
    public byte[] getBlobUncompressed()
    {
    	if (mBitmap != null) {
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	// PNG is lossless and ignores the quality argument.
	    	mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
	    	return bos.toByteArray();
    	}
    	else
    		return new byte[]{};
    }        
    
    public void setHasDrawn(boolean blnHasDrawn){
    	this.mblnHasDrawn=blnHasDrawn;
    }    
    
    public void setBlob(byte[] bytBlob)
    {
    	this.mbytBlob = bytBlob;
    }
    
    public void onDraw(Canvas canvas) {
        // The bitmap holds finished strokes, while the path holds only the stroke still under the
        // finger.
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A resize discards earlier strokes: a new white bitmap is made, and only the blob is
        // drawn back onto it.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mGraphics = new Canvas(mBitmap);
        mGraphics.drawColor(Color.WHITE);
        
        if (this.mbytBlob != null)
        {
        	ByteArrayInputStream ais = new ByteArrayInputStream(mbytBlob);	
        	// If the blob cannot be decoded, the result is null, it is skipped, and the white
        	// background stays.
        	Bitmap bmp = new BitmapDrawable(ais).getBitmap();
        	if (bmp != null)
        		mGraphics.drawBitmap(bmp, 0, 0, mPaint);
        }
    }
    
    public DrawView(Context context) {
        super(context);

        this.mPath = new Path();
        this.mPaint = new Paint();
        this.mPaint.setColor(Color.BLACK);
        this.mPaint.setAntiAlias(true);
        this.mPaint.setDither(true);
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setStrokeJoin(Paint.Join.ROUND);
        this.mPaint.setStrokeCap(Paint.Cap.ROUND);
        this.mPaint.setStrokeWidth(10);
    }
    
    public void clear(){
    	if (mGraphics != null) {
        	
    		// Dropping the blob also stops a later resize from drawing the old image back.
    		mbytBlob = null;
    		mGraphics.drawColor(Color.WHITE);
    		invalidate();
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp(x, y);
                invalidate();
                break;
        }
        // Returning true claims every event, enabled or not, so this view keeps receiving the move
        // and up events after a down.
        return true;        
    }

    private void touchDown(float x, float y) {
    	
    	if (this.isEnabled()){
    	
    		mblnDrawing = true;
	        mPath.reset();
	        mPath.moveTo(x, y);
	        mPreviousX = x;
	        mPreviousY = y;
	        
	        if (mDrawListener != null)
	        	mDrawListener.onDraw();
    	}
    }

    private void touchUp(float x, float y) {
    	
    	if (this.isEnabled()){

    		mblnDrawing = false;
	        mPath.lineTo(x, y);
	        // Commits the finished stroke into the bitmap before the path is cleared for the next
	        // touch.
	        mGraphics.drawPath(mPath, mPaint);
	        mPath.reset();
	        
	        if (mDrawListener != null)
	        	mDrawListener.onDraw();
    	}
    }

    private void touchMove(float x, float y) {

    	if (this.isEnabled()){
	        // Smooth the stroke by curving through the midpoint of the last two points
	        mPath.quadTo(mPreviousX, mPreviousY, (x + mPreviousX) / 2, (y + mPreviousY) / 2);
	        // With previous point (10, 20) and touch (30, 40), the curve uses (10, 20) as control
	        // and ends at the midpoint (20, 30); touchUp closes the remaining half with lineTo.
	        mPreviousX = x;
	        mPreviousY = y;
	
	        if (mDrawListener != null)
	        	mDrawListener.onDraw();
	        
	        mblnHasDrawn=true;
    	}
    }
    
    public void setOnDrawListener(OnDrawListener drawListener) {
        this.mDrawListener = drawListener;
    }
}
