/*
 * Runs a repeated photo loop on the device cameras. When the preview surface appears, a one-second
 * countdown opens the back camera, falling back to the front one, then starts a preview and takes
 * a picture. Each JPEG callback saves the picture, records a pass, pauses briefly and calls
 * takePicture again, so the capture callbacks drive the loop until shouldExit reports the limit.
 * The per-camera counters, the current camera id and the back/front alternation flag are fields
 * shared by these methods. When the surface is destroyed, the back camera's recorded zoom and
 * flash are written back, and the application moves to the next test or the report.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraTestHuaweiActivity extends Activity implements SurfaceHolder.Callback {
    private final static String TAG = "CameraTestHuaweiActivity";
    
	SurfaceView mPreview;
	SurfaceHolder mSurfaceHolder; 
	/**
	 * Set when a preview starts and again when a JPEG arrives. releaseCamera checks it to decide
	 * whether to stop the preview, and initCamera opens nothing while it is set.
	 */
	boolean isPreview = false;
    private byte[] mJpegImageData;
	private Camera mCamera;
    Camera.Parameters mParameters;
    
    /**
     * Back and front attempt counts. Failed opens are counted too, and the values also become the
     * numbers in the saved file names.
     */
    private int mBLoopNum = 0;
    private int mFLoopNum = 0;
    /**
     * With two or more cameras, true means the next shot uses the back camera and false means the
     * front one.
     */
    private boolean mShouldBackTake = true;

    private int  mCameraId = CameraInfo.CAMERA_FACING_BACK;
    private int  mCameraNum = 0;
    /**
     * Cleared when initCamera cannot open that camera. mBCAvailable also decides whether the back
     * camera is reopened to restore its settings.
     */
    private boolean mBCAvailable = true;
    private boolean mFCAvailable = true;
    
    /**
     * -100 marks that no original zoom has been recorded yet, so only the first initBackCamera
     * call records it.
     */
    private int  mBZoomOriginal = -100;
    private int  mFZoomOriginal = -100;
    private String  mFlashOriginal = null;
   
    /**
     * Indices into the zoom ratio list, not ratios. For example, a list of 31 ratios gives
     * mMaxZoom 30, while mMinZoom stays 0.
     */
    private int mMaxZoom = 0;
    private int mMinZoom = 0; 
	private List<Integer> mZoomRatios;
    private boolean mIsZoomSupport = false;

    private static final int MAX_LOOP_NUM = 120;
    private static final int QUICKTEST_MAX_LOOP_NUM = 5;
    /**
     * Pause in milliseconds before each capture and after each save.
     */
    private static final int WAIT_TIME = 15;
    /**
     * Makes the first two-camera back shot reopen the back camera even though initCamera already
     * opened it, so that max zoom is applied.
     */
    private boolean mFirst = true;
	private long mJpegPictureCallbackTime;
	private long mJpegCallbackFinishTime;
	/**
	 * Position reached in the volume-key cancel sequence, from 0 to 6.
	 */
	private int exitkey = 0;
	private CountDownTimer mOpenTimer;
    
	private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			  Log.e(TAG, "mShutterCallback");
			  GlobalVariableApp.log_dd(TAG, "mShutterCallback");
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags |= 0x80000000;
		getWindow().setAttributes(params);

        setContentView(R.layout.camera_test);
        mPreview = (SurfaceView) findViewById(R.id.camera_preview);
        mSurfaceHolder = mPreview.getHolder(); 
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * On null data the preview is only restarted and no further picture is requested from here.
     */
    private Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback()
    {
            @Override
            public void onPictureTaken(byte[] jpegData, Camera camera) 
            {
                Log.v(TAG, "JpegPictureCallback onPictureTaken jpegData=" + jpegData);
                GlobalVariableApp.log_dd(TAG, "JpegPictureCallback onPictureTaken jpegData=" + jpegData);
                if (null == jpegData) {
                    restartPreview(false);
                    return;
                }
		mJpegPictureCallbackTime = System.currentTimeMillis();
		GlobalVariableApp.log_dd(TAG, "mJpegPictureCallbackTime = "+ mJpegPictureCallbackTime + "ms");
    		// Marks the preview as active so that the next releaseCamera stops it before release.
    		isPreview = true;     
                saveDataToFile(jpegData);
				long now = System.currentTimeMillis();
				// saveDataToFile also pauses and requests the next capture before returning, so
				// this time covers the save, the 15 ms pause and that request.
				mJpegCallbackFinishTime = now - mJpegPictureCallbackTime;
				GlobalVariableApp.log_dd(TAG,"mJpegCallbackFinishTime = " + mJpegCallbackFinishTime + "ms");
				mJpegPictureCallbackTime = 0;
            }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
		GlobalVariableApp.log_dd(TAG, "surfaceCreated");
		Log.e(TAG, "surfaceCreated");
        // initCamera runs once, about one second after the surface exists; the ticks do nothing.
        mOpenTimer = new CountDownTimer(1000,200){
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {  
                initCamera();       
            }
        }.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		GlobalVariableApp.log_dd(TAG, "surfaceDestroyed");
		Log.e(TAG, "surfaceDestroyed");
		// The current camera is released before restoreCamera reopens the back camera, then
		// released again once its zoom and flash have been written back. A camera not opened yet
		// stays closed.
		mOpenTimer.cancel();
		// Removes the pictures saved during the loop.
		deleteImg();
		releaseCamera();
        if (mBCAvailable) {
            restoreCamera();
            releaseCamera();
        }
        // isCancelTest is set by the volume-key sequence; when it is set, no further test is
        // started. An item test goes to the report step, and any other run goes to the next test.
        if (!GlobalVariableApp.isCancelTest) {
            if (GlobalVariableApp.isItemTest == 1) {
    			((GlobalVariableApp) getApplication()).setRunInTestStep(GlobalVariableApp.TEST_TYPE_REPORT);
    			((GlobalVariableApp) getApplication()).startRunInTest();
            } else {
                 ((GlobalVariableApp) getApplication()).startNextTest();
            }
        }
    } 

    /**
     * Opening the back camera also records its zoom and flash. If only the front camera opens,
     * initBackCamera is skipped and mIsZoomSupport stays false. If neither opens, both failures
     * are reported and the method returns before any preview, so no capture loop starts.
     */
    private void initCamera() {
		mCameraNum = Camera.getNumberOfCameras();
		GlobalVariableApp.log_dd(TAG, "mCameraNum= " + mCameraNum);
		Log.e(TAG, "mCameraNum= " + mCameraNum);
	
		if (mCameraNum == 0) {
			GlobalVariableApp.log_dd(TAG, "no camera device");
			Log.e(TAG, "no camera device");
		} else {
		    if (!isPreview) {
		        mCamera = openCamera(mCameraId);
		        if (null == mCamera) {
		            GlobalVariableApp.log_dd(TAG, "open back camera fail!!");
		            Log.e(TAG, "open back camera fail!!");
		            GlobalVariableApp.reportSave(GlobalVariableApp.CAMERA_BACK_TEST, false);
		            mBLoopNum++;
		            mBCAvailable = false;
		            mCameraId = CameraInfo.CAMERA_FACING_FRONT;
		            mCamera = openCamera(mCameraId);
		            if (null == mCamera) {
		                GlobalVariableApp.log_dd(TAG, "open front camera fail!!");
			            Log.e(TAG, "open front camera fail!!");
		                GlobalVariableApp.reportSave(GlobalVariableApp.CAMERA_FRONT_TEST, false);
		                mFLoopNum++;
		                mFCAvailable = false;
		                return;
		            }
		        } 
		        else 
		        {
		            initBackCamera();
		        }
		    }
					
            if ((mCamera != null) && !isPreview)  {
		        startPreview();
		        try {
		    	    // Short pause between starting the preview and the first capture.
		    	    Thread.sleep(WAIT_TIME);
		        } catch ( InterruptedException e1 ) {
		    	    e1.printStackTrace();
		        }
                takePicture();  
		    }
		}
    }

    /**
     * If setup throws, the error is only printed and isPreview keeps its previous value.
     */
    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            setDisplayOrientation();
            mCamera.startPreview();
            isPreview = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File.delete removes a directory only when it is empty, so the children go first. A missing
     * directory gives null from listFiles and returns early.
     */
    private void deleteImg(){
    	String fileDir = "data/data/com.obvonor.runintest/img";
    	File file = new File(fileDir);
		File [] childFiles = file.listFiles();
		if (childFiles == null || childFiles.length == 0) {
			file.delete();
			return;
        }
        for (int i = 0; i < childFiles.length; i++) {
            childFiles[i].delete(); 
        }
        file.delete();
	}
    
    /**
     * Zoom and flash originals are recorded only when zoom is supported and only on the first
     * call. The zoom ratio list fixes mMaxZoom as its last index.
     */
    private void initBackCamera() {
    	Log.e(TAG, "initBackCamera");
    	GlobalVariableApp.log_dd(TAG, "initBackCamera");
	    mParameters = mCamera.getParameters();
	
	    mIsZoomSupport = mParameters.isZoomSupported();
	    if (mIsZoomSupport) 
		{
	        if (mBZoomOriginal == -100) {
	            mBZoomOriginal = mParameters.getZoom();
	        }
	        
	        if (mFlashOriginal == null) {
	            mFlashOriginal = mParameters.getFlashMode();
	        }
	        
	        if (mZoomRatios == null) 
			{
	        	mZoomRatios = mParameters.getZoomRatios();
	        }
	        Log.e(TAG, "mZoomRatios= " + mZoomRatios + " mFlashOriginal= " + mFlashOriginal);
	        GlobalVariableApp.log_dd(TAG, "mZoomRatios= " + mZoomRatios + " mFlashOriginal= " + mFlashOriginal);
	        mMaxZoom = mZoomRatios.size() - 1;
	    }	
	}

    private void setDisplayOrientation() 
    {
        int degrees = getDisplayRotation(CameraTestHuaweiActivity.this);
        Log.v(TAG, "setDisplayOrientation() displayRotation is !" + degrees);
        GlobalVariableApp.log_dd(TAG, "setDisplayOrientation() displayRotation is !" + degrees);
        int result = getDisplayOrientation(degrees, mCameraId);
        Log.v(TAG, "setDisplayOrientation() displayOrientation is !" + result);
        GlobalVariableApp.log_dd(TAG, "setDisplayOrientation() displayOrientation is !" + result);
        mCamera.setDisplayOrientation(result);
    }
    
    /**
     * Maps the display rotation constant to degrees; any other value leaves 0.
     */
    public int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        GlobalVariableApp.log_dd(TAG, "getDisplayRotation() rotation is !" + rotation);
	    Log.v(TAG, "getDisplayRotation() rotation is !" + rotation);
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            break;
        }
        return degrees;
    }

    /**
     * Turns display rotation into the preview rotation. Example: back camera with sensor
     * orientation 90 and display rotation 90 gives (90 - 90 + 360) % 360 = 0. Front camera with
     * 270 and 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. The front case is also
     * flipped to account for mirroring.
     */
    public int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
	    Log.v(TAG, "getDisplayOrientation() result is !" + result);
	    GlobalVariableApp.log_dd(TAG, "getDisplayOrientation() result is !" + result);

        return result;
    }
    
    /**
     * With isTaken false the preview is started again without being stopped first.
     */
    private void restartPreview(boolean isTaken) {
        if (isTaken) mCamera.stopPreview();
        setDisplayOrientation();
        mCamera.startPreview();
    }
    
    /**
     * Leaves the back camera open with the recorded zoom and flash applied, and callers release it
     * afterwards. The flash is restored only when it was recorded, which happens only on
     * zoom-capable cameras.
     */
    private void restoreCamera() {
        mCamera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        mCameraId = CameraInfo.CAMERA_FACING_BACK;
        if (mCamera != null)  {
            mParameters = mCamera.getParameters();
            if (mIsZoomSupport) {
                mParameters.setZoom(mBZoomOriginal);
            }
            if (mFlashOriginal != null) {
                mParameters.setFlashMode(mFlashOriginal);
            }
            mCamera.setParameters(mParameters);
        }
    }
    
    /**
     * true selects the last zoom index and false selects index 0.
     */
    private void setMaxZoomValue(boolean max) {
        mParameters = mCamera.getParameters();
        if (max) {
            mParameters.setZoom(mMaxZoom);
        } else {
            mParameters.setZoom(mMinZoom);
        }
        // Every zoom change also forces the flash on, where the camera has one; restoreCamera later
        // puts back the recorded flash mode.
        List<String> flashModes = mParameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        }
        mCamera.setParameters(mParameters);
    }
    
    private boolean shouldExit() {
    	GlobalVariableApp.log_dd(TAG, "shouldExit mFLoopNum= " + mFLoopNum + " mBLoopNum= " + mBLoopNum);
    
    	// Example: in quick test on a single zoom-capable camera, the loop stops once mBLoopNum
    	// reaches 10, that is after five max-zoom and five min-zoom shots.
    	int maxtimes = MAX_LOOP_NUM;
    	if(GlobalVariableApp.mIsQuickTest)
    		maxtimes = QUICKTEST_MAX_LOOP_NUM;
    	
        // The limit is 120 loops, or 5 in quick test. Reaching it on the front counter always
        // stops the loop. On a single-camera device, the back counter reaching it also stops the
        // loop, or reaching twice it when the back shots alternate maximum and minimum zoom.
        if (mFLoopNum >= maxtimes || (mCameraNum == 1 && (mIsZoomSupport ? mBLoopNum >= maxtimes * 2 : mBLoopNum >= maxtimes))) 
        {
            return true;
        } 
        return false;
    }

    /**
     * When an open fails, the method records the failure, moves the counters on and calls itself,
     * so the counters keep growing towards the shouldExit limit.
     */
    private void takePicture() {
        if (shouldExit()) {
            releaseCamera();
            if (mBCAvailable) {
                restoreCamera();
                releaseCamera();
            }
            finish();
            return;
        }

        // With two cameras (or more, of which the first two are tested) and zoom support, each cycle
        // is one back shot at maximum zoom, one back shot at minimum zoom, then one front shot.
        // Without zoom support it is one back shot, then one front shot.
        if (mCameraNum >= 2) {
            if (mShouldBackTake) {
                // The back camera must be reopened when the last shot used the front one, and also
                // on the first pass.
                if (mCameraId == CameraInfo.CAMERA_FACING_FRONT || mFirst) {
                    releaseCamera();
                    mCamera = openCamera(CameraInfo.CAMERA_FACING_BACK);
                    mCameraId = CameraInfo.CAMERA_FACING_BACK;
                    mFirst = false;
                    if (null == mCamera) {
                    	GlobalVariableApp.log_dd(TAG, "open back camera failed!");
                        Log.e(TAG, "open back camera failed!");
                        GlobalVariableApp.reportSave(GlobalVariableApp.CAMERA_BACK_TEST, false);
                        mBLoopNum++;
                        // A failed back open skips straight to the front shot of this cycle.
                        mShouldBackTake = false;
                        takePicture();
                        return;
                    }
                   
                    if (mIsZoomSupport) {
                        setMaxZoomValue(true);
                    } else {
                        // Without zoom, one back shot per cycle is enough, so the next call goes
                        // to the front camera.
                        mShouldBackTake = false;
                    }
                    startPreview();
                    mBLoopNum++;
                    Log.e(TAG, "back");
                    GlobalVariableApp.log_dd(TAG, "back");
                } else if (mCameraId == CameraInfo.CAMERA_FACING_BACK) {
                    if (mIsZoomSupport) {
                        setMaxZoomValue(false);
                    }
                    mShouldBackTake = false;
                    startPreview();
                    mBLoopNum++;
                    Log.e(TAG, "back 11");
                    GlobalVariableApp.log_dd(TAG, "back 11");
                }
                
            } else {
                releaseCamera();
                mCamera = openCamera(CameraInfo.CAMERA_FACING_FRONT);
                mCameraId = CameraInfo.CAMERA_FACING_FRONT;
                // The front counter grows before the open and the flag flips back, so a failed
                // front open still counts and the next call returns to the back camera.
                mShouldBackTake = true;
                mFLoopNum++;
                if (null == mCamera) {
                	GlobalVariableApp.log_dd(TAG, "open front camera failed!");
                    Log.e(TAG, "open front camera failed!");
                    GlobalVariableApp.reportSave(GlobalVariableApp.CAMERA_FRONT_TEST, false);
                    takePicture();
                    return;
                }
               
                startPreview();
                GlobalVariableApp.log_dd(TAG, "front");
                Log.e(TAG, "front");
            }
        } else if (mCameraNum == 1){
        	// On a single camera the open camera is kept across shots; it is opened here only when
        	// none is held.
        	if (mBCAvailable) {
                if (mCamera == null) {
                    mCamera = openCamera(CameraInfo.CAMERA_FACING_BACK);
                    mCameraId = CameraInfo.CAMERA_FACING_BACK;
                    if (null == mCamera) {
                    	GlobalVariableApp.log_dd(TAG, "open back camera failed!");
                        Log.e(TAG, "open back camera failed!");
                        GlobalVariableApp.reportSave(GlobalVariableApp.CAMERA_BACK_TEST, false);
                        mBLoopNum++;
                        takePicture();
                        return;
                    }
                    mParameters = mCamera.getParameters();
                }
                if (mIsZoomSupport) {
        	        // An even count selects maximum zoom and an odd count minimum zoom, so the
        	        // single back camera alternates between the two.
        	        if (mBLoopNum%2 == 0) {
        	            setMaxZoomValue(true);
        	        } else {
        	            setMaxZoomValue(false);
        	        }
                }
                startPreview();
                mBLoopNum++;
            } else {
                 // The front-only path opens and counts only when no camera is held; a camera
                 // already held is reused as it is.
                 if (mFCAvailable) {
                     if (mCamera == null) {
                         mCamera = openCamera(CameraInfo.CAMERA_FACING_FRONT);
                         mCameraId = CameraInfo.CAMERA_FACING_FRONT;
                         if (null == mCamera) {
                        	 GlobalVariableApp.log_dd(TAG, "open front camera failed!");
                             Log.e(TAG, "open front camera failed!");
                             GlobalVariableApp.reportSave(GlobalVariableApp.CAMERA_FRONT_TEST, false);
                             mFLoopNum++;
                             takePicture();
                             return;
                         }
                         startPreview();
                         mFLoopNum++;
                     }
                }
            }
        }
        
        if (mCamera != null) {
        	Log.e(TAG, "mCamera = " + mCamera + " mCameraId= " + mCameraId);
        	GlobalVariableApp.log_dd(TAG, "mCamera = " + mCamera + " mCameraId= " + mCameraId);
            // Only the shutter and JPEG callbacks are set; the JPEG callback continues the loop.
            mCamera.takePicture(mShutterCallback, null, null, mJpegPictureCallback);
        }
    }

    /** Camera.open throws when the camera is busy or faulty; that counts as a failed open. */
    private Camera openCamera(int cameraId) {
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing when no camera is held, so callers may call it without checking.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            if (isPreview) {
        	mCamera.stopPreview();
        	isPreview = false;
            }
            mCamera.release();
            mCamera = null;
        }
    }	
	
	/**
	 * Names each file after the already incremented counter, so the first back shot is 1_back.jpg
	 * and the first front shot is 1_front.jpg, and records a pass for that camera. An IOException
	 * is rethrown unchecked. After a 15 ms pause, takePicture is called again to go on with the
	 * loop.
	 */
	private void saveDataToFile(byte[] data) {

    	String fileDir = "data/data/com.obvonor.runintest/img";
		String filePath = null; 
        if (mCameraNum >= 2) { 
		     if (mCameraId == CameraInfo.CAMERA_FACING_BACK) {
		          filePath = fileDir + "/" + mBLoopNum + "_back" + ".jpg";
		          GlobalVariableApp.reportSave(GlobalVariableApp.CAMERA_BACK_TEST, true);
		     } else if (mCameraId == CameraInfo.CAMERA_FACING_FRONT) {
		          filePath = fileDir + "/" + mFLoopNum + "_front" + ".jpg";
		          GlobalVariableApp.reportSave(GlobalVariableApp.CAMERA_FRONT_TEST, true);
		     }
        } else if (mCameraNum == 1){
			  if (mCameraId == CameraInfo.CAMERA_FACING_BACK) {
	              filePath = fileDir + "/" + mBLoopNum + "_back" + ".jpg";
	              GlobalVariableApp.reportSave(GlobalVariableApp.CAMERA_BACK_TEST, true);
			  } else {
	              filePath = fileDir + "/" + mFLoopNum + "_front" + ".jpg";
	              GlobalVariableApp.reportSave(GlobalVariableApp.CAMERA_FRONT_TEST, true);
			  }
        }
		File dir = new File(fileDir);
		if (!dir.exists())
			dir.mkdir(); 
		Log.e(TAG, "dir.exists()= " + dir.exists());
	    File file = new File(filePath);
		FileOutputStream f = null;  
		GlobalVariableApp.log_dd(TAG, "saveDataToFile file= " + file);
		try {
			file.createNewFile();
			f = new FileOutputStream(file);
			Log.e(TAG, "f = " + f);
			f.write(data);
		} catch (IOException e) {
			throw new RuntimeException("can not save image", e);
		} finally {
			closeSilently(f);
		}
		GlobalVariableApp.log_dd(TAG, "saveDataToFile return");
		try {
		    Thread.sleep(WAIT_TIME);

		} catch ( InterruptedException e1 )
		{
		  e1.printStackTrace();
		}
		takePicture()	;
	}	
	
    /**
     * Null is ignored, and so is any error thrown by close.
     */
    public void closeSilently(Closeable c) {
        if (c == null) { return; }
	    try {
	        c.close();
        } catch (Throwable t) {
            // ignored
        }
    }

	// Volume keys up, down, up, up, down, down, up in sequence cancel the run-in test
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		GlobalVariableApp.log_dd(TAG, "onKeyDown:" + keyCode);
        switch (keyCode) {
        case (KeyEvent.KEYCODE_VOLUME_DOWN):
        	// Trace: up takes exitkey from 0 to 1, down 1 to 2, up 2 to 3, up 3 to 4, down 4 to 5
        	// and down 5 to 6, and a final up at 6 cancels. A key out of place resets to 0 without
        	// counting as a new start.
        	if (exitkey == 1 || exitkey == 4 || exitkey == 5) {
        		exitkey++;
        	} else {
        		exitkey = 0;
        	}
        	return true;
        case (KeyEvent.KEYCODE_VOLUME_UP):
        	if (exitkey == 0 || exitkey == 2 || exitkey == 3 || exitkey == 6) {
        		if (exitkey == 6) {
	            	((GlobalVariableApp) getApplication()).stopRunInTest();
	            	// Set before finish() so that surfaceDestroyed does not start another test.
	            	GlobalVariableApp.isCancelTest = true;
				    Toast.makeText(this, R.string.usr_cancel_reboot, Toast.LENGTH_SHORT).show();
				    finish(); 
				} else {
        		exitkey++;
				}
        	} else {
        		exitkey = 0;
        	}
        	return true;
        // Back and Home are consumed too, and the volume keys above also return true, so none of
        // them reach default handling.
        case (KeyEvent.KEYCODE_BACK):
		case (KeyEvent.KEYCODE_HOME):
            return true;
        }
        return false;
    }
}
