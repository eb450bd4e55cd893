/*
 * An Android screen that shows a picture and reports the colour of any point on it. The picture
 * comes from a default drawable, a file the user picks, or a camera shot taken by tapping a live
 * preview. A single shared `matrix` places the bitmap in `img_bitmap`; touch handling pans and
 * pinch-zooms it, and `getColor` inverts that same matrix to find the touched pixel. One tap
 * toasts the RGB value, and a second tap within 200 ms opens a dialog with RGB, HEX and HSV. The
 * camera is opened by `prepareCamera` and released in `surfaceDestroyed`, with `is_previewing`
 * shared between the tap handler and the surface callbacks.
 */
package com.elrenex.colorDistinguish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/**
 * 颜色识别APP<p>
 * 通过摄像机拍照或打开图片文件获取图像，点击图片显示该点的RGB值，双击显示RGB、HEX、HSV等详细颜色信息。
 */
public class ColorDistinguishActivity extends Activity implements
		SurfaceHolder.Callback {

	/** 打开文件按钮 */
	Button btn_open_file;

	/** 打开摄像机按钮 */
	Button btn_open_camera;

	/** 主页面显示的图片 */
	Bitmap bitmap;

	/** 盛装主页面图片的容器 */
	ImageView img_bitmap;

	/** 矩阵 <-- 用于放大缩小以及移动图片 -->*/
	Matrix matrix = new Matrix();

	/** 矩阵——保存 <-- 用于放大缩小以及移动图片 --> */
	Matrix saveMatrix = new Matrix();

	/**
	 * Finger position at ACTION_DOWN, from which every drag offset is measured.
	 */
	PointF start = new PointF();
	/**
	 * Pivot for pinch zoom, set by midPoint and kept inside the image's on-screen bounds.
	 */
	private PointF mid = new PointF();

	/** 无 */
	private static final int NONE = 0;

	/** 拖拽 */
	private static final int DRAG = 1;

	/**
	 * Set only when a second finger lands more than 10 px from the first.
	 */
	private static final int ZOOM = 2;

	/**
	 * Only ACTION_MOVE reads this; lifting any finger sets NONE, so the remaining finger does not
	 * drag until a new down.
	 */
	int mode; // 当前触摸模式

	// 两个手指的开始距离
	private float oldDist;
	/**
	 * Its ratio to oldDist is the zoom factor, e.g. 300 / 150 = 2 doubles the saved scale.
	 */
	private float newDist;
	
	/**
	 * Offset added to saveMatrix; each axis keeps its last accepted value when a move would push
	 * the picture out of view.
	 */
	float dragX = 0, dragY = 0;

	/** 摄像机显示屏 */
	SurfaceView img_main;

	/** 两个按钮的容器 */
	LinearLayout btn_layout;

	/**
	 * Timestamps in milliseconds; 0 means no tap is pending.
	 */
	Long firstClick = 0L, secondClick = 0L;

	/**
	 * Taps counted inside the current 200 ms window, reset to 0 after the second.
	 */
	int clickCount;
	  
	
	float newScale = 1;
	/**
	 * Lowest horizontal scale factor a zoom-out may produce.
	 */
	final float minScale = 0.1f;
	


	/** 警告对话框 */
	AlertDialog dialog;

	/**
	 * One toast is reused so new text replaces what is showing, and it can be cancelled on pinch
	 * or double tap.
	 */
	Toast toast;

	/**
	 * Cached after the first open and kept when the camera is released, so reopening reuses it.
	 */
	Camera.Parameters parameters;
	/** 摄像机 */
	Camera camera;

	/** 判断摄像机是否处于预览状态 */
	boolean is_previewing = false;
	  
	
	/**
	 * 初始化ui，给按钮添加监听器
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Created once; alert retitles and reshows it each time.
		dialog =  new AlertDialog.Builder(ColorDistinguishActivity.this).create();
	    
		btn_open_file = (Button) findViewById(R.id.btn_open_file);
		btn_open_camera = (Button) findViewById(R.id.btn_open_camera);
		img_main = (SurfaceView) findViewById(R.id.img_main);
		toast = Toast.makeText(this, "提示信息", Toast.LENGTH_SHORT);
		img_bitmap = (ImageView) findViewById(R.id.img_bitmap);
		btn_layout = (LinearLayout) findViewById(R.id.btn_layout);
		// A default picture gives the touch handler a drawable before anything is loaded.
		bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.default_pic);
		img_bitmap.setImageBitmap(bitmap);
		img_bitmap.setVisibility(View.VISIBLE);
  
		Display display = this.getWindowManager().getDefaultDisplay();

		img_main.getHolder().setFixedSize(display.getWidth(),
				display.getHeight());
		// Push buffers is the surface type older Android releases require for a camera preview.
		img_main.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The activity receives surface callbacks, so showing or hiding img_main opens or releases
		// the camera.
		img_main.getHolder().addCallback(ColorDistinguishActivity.this);
		img_bitmap.setOnTouchListener(img_touch);
		img_main.setVisibility(View.GONE);

		btn_open_camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (img_main.getVisibility() == View.VISIBLE) {
					// 若摄像机处于打开状态则返回
					return;
				}
				btn_layout.setVisibility(View.GONE);
				prepareCamera();
				toast.setText("提示：请点击屏幕获得图像。");
				toast.show();

				img_main.setVisibility(View.VISIBLE);
				// is_previewing becomes true here, so surfaceCreated, which runs once the view is
				// laid out, skips a second startPreview.
				camera.startPreview();
				is_previewing = true;
 
			}
		});
		btn_open_file.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// onActivityResult does not check request code 1; any OK result is read as a
				// picture.
				startActivityForResult(intent, 1);
			}
		});

		img_main.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Ignores further taps once a capture has started, so takePicture runs once per
				// preview.
				if (!is_previewing)
					return;
				is_previewing = false;
				// The JPEG arrives later in picCallback; the raw callback is null.
				camera.takePicture(shutterCallback, null, picCallback);
				btn_layout.setVisibility(View.VISIBLE);

			}
		});

	}

	
	
	/**
	 * 打开文件之后返回的处理方法
	 * 
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker changes nothing; any exception while opening, decoding or fitting is
		// printed and swallowed.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			ContentResolver cr = this.getContentResolver();
			try (InputStream in = cr.openInputStream(uri)) {
				bitmap = BitmapFactory.decodeStream(in);
				img_bitmap.setImageBitmap(bitmap);
				img_bitmap.setVisibility(View.VISIBLE);
				// Refits the new picture to the view width, discarding any earlier pan or zoom.
				fixPic();
 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	 
	
	
	
	private Camera.PictureCallback picCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			 
			if (data != null) {
				//转换图片
				
				if(bitmap!=null&&!bitmap.isRecycled())
					bitmap.recycle();
				
				Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				
				data = null;
				
				// The display matrix doubles as the capture transform; fixPic resets it again
				// afterwards.
				matrix.reset();
				 
				// Rotating -90° and scaling 0.8 turns, e.g., a 1600x1200 frame into a 960x1280
				// bitmap, since createBitmap sizes the output to the transformed bounds.
				matrix.postRotate(-90, tempBitmap.getWidth() / 2,
						tempBitmap.getHeight() / 2);
				 

				matrix.postScale(0.8f, 0.8f);
				 
				 
				try {
					bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
							tempBitmap.getHeight(), matrix, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					alert("请关闭部分其他运行程序再重试。","内存不足");
					// The previous bitmap is already recycled, so the view is cleared instead of
					// drawing it.
					img_bitmap.setImageDrawable(null);
					img_main.setVisibility(View.GONE);
					return ;
				}

				tempBitmap.recycle();
				
				img_bitmap.setVisibility(View.VISIBLE);
				img_bitmap.setImageBitmap(bitmap);
				fixPic();
				img_main.setVisibility(View.GONE);
			}
		}
	};

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {

		}
	};

	/**
	 * 准备摄像机
	 * 
	 */
	private void prepareCamera() {
		// The camera opens only when null, i.e. first use or after surfaceDestroyed released it.
		if (camera == null) {
			camera = Camera.open();
			if (parameters == null) {
				parameters = camera.getParameters();
				parameters.setPictureFormat(ImageFormat.JPEG);
				parameters.set("jpeg-quality", 90);
				parameters.set("orientation", "landscape");
				parameters.setRotation(180);
				 
			}
			camera.setDisplayOrientation(90);
			camera.setParameters(parameters);

		}
		try {
			// Rebound on every call so both callers attach to the current holder; an IOException
			// is only printed.
			camera.setPreviewDisplay(img_main.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		prepareCamera();
		// A preview that surfaceDestroyed stopped while the camera screen showed starts again.
		if (!is_previewing) {
			camera.startPreview();
			is_previewing = true;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// Clearing is_previewing lets the next surfaceCreated restart the preview.
			camera.stopPreview();
			camera.release();
			camera = null;
			is_previewing = false;
		}
	}

	 
/**
 * 图片放大——窗体大小自适应
 * 
 */
	private void fixPic() {
		float picWidth = bitmap.getWidth();
		// Fits width only, e.g. view 720 / picture 960 gives 0.75; with no translation the picture
		// sits at the view's top-left.
		float scale = img_bitmap.getWidth() / picWidth;
		matrix.reset();
		matrix.postScale(scale, scale);
		img_bitmap.setImageMatrix(matrix);
	}

	private void alert(String msg, String title) {
	   
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setCancelable(true);
		// setButton replaces the button set on the previous call.
		dialog.setButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
			}
		});
		dialog.show();
	}


	private View.OnTouchListener img_touch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the touch unconsumed when no picture is shown.
			if (img_bitmap.getDrawable() == null) {
				return false;
			} else {
				ImageView view = (ImageView) v;
				// Masking drops the pointer index bits so POINTER_DOWN and POINTER_UP match.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					 
					// Snapshot so each move applies the total offset from the start instead of
					// adding up.
					saveMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					dragX = dragY = 0;
					mode = DRAG;
 
					// Every down toasts the colour, including the first tap of a double tap; the
					// double tap then cancels it.
					toastColor(event.getX(), event.getY());

					
					// 200毫秒内的第二次点击视为双击
					if (firstClick == 0
							|| (System.currentTimeMillis() - firstClick) >= 200) {

						clickCount = 0;

					}
					// E.g. taps at 0 and 150 ms give count 2 and the dialog; a tap at 250 ms
					// resets to 0 first and counts as a new first tap.
					++clickCount;
					if (clickCount == 1) {
						firstClick = System.currentTimeMillis();
					} else if (clickCount == 2) {

						secondClick = System.currentTimeMillis();
						if (secondClick - firstClick < 200) {

							alertColor(event.getX(), event.getY());
							toast.cancel();
						}
						clickCount = 0;
						firstClick = 0L;
						secondClick = 0L;

					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					toast.cancel();
					// Spacing of 10 px or less is refused because the ratio would be unstable.
					oldDist = spacing(event);
					if (oldDist > 10f) {
						saveMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					} else {
						mode = NONE;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						// Entries 0, 2 and 5 are horizontal scale, x translation and y
						// translation; rect is the drawable's intrinsic size.
						float values[] = new float[9];
						matrix.getValues(values);
						Rect rect = img_bitmap.getDrawable().getBounds();
						
						
						
						float temp_dragX = event.getX() - start.x, temp_dragY = event
								.getY()
								- start.y;

						// 图片不可被拖出可见区域之外
						if (((temp_dragX > 0) && (values[2] > img_bitmap
								.getWidth() - 150))
								|| ((values[2] + rect.width() * values[0] < 150) && (temp_dragX < 0))) {
						} else {
							dragX = temp_dragX;
						}

						// Same rule vertically with a 100 px margin.
						if (((values[5] > img_bitmap.getHeight() - 100) && (temp_dragY > 0))
								|| ((values[5] + rect.height() * values[0] < 100) && (temp_dragY < 0))) {
						} else {
							dragY = temp_dragY;
						}
						matrix.set(saveMatrix);
						matrix.postTranslate(dragX, dragY);
					} else if (mode == ZOOM) {
						newDist = spacing(event);
						if (newDist > 10f) {
							float values[] = new float[9];
							saveMatrix.getValues(values);
							newScale = newDist / oldDist;
							// E.g. saved scale 0.2 with ratio 0.4 gives 0.08, so the move is
							// ignored and the last applied matrix stays.
							if (values[0] * newScale >= minScale || newScale >= 1) {
								matrix.set(saveMatrix);
								matrix.postScale(newScale, newScale, mid.x,
										mid.y);
							}
						}

					}

					break;
				default:
					break;

				}
				// Applied after every handled event, including down and up.
				view.setImageMatrix(matrix);
				return true;
			}

		}

	};

	 
	/**
	 * 计算两个手指之间的距离
	 */
	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so it is called only while two fingers are down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

 
	/**
	 * Averages the two fingers, then pulls the pivot 50 px inside the image when it falls outside,
	 * e.g. x 20 with image left at 100 becomes 150.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;
		float[] value = new float[9];
		matrix.getValues(value);

		if (x < value[2]) {
			x = value[2] + 50;
		}
		
		if (y < value[5]) {
			y = value[5] + 50;
		}

		Rect rect = img_bitmap.getDrawable().getBounds();
		float maxX = value[2] + rect.width() * value[0], maxY = value[5]
				+ rect.height() * value[0];

		if (x > maxX) {
			x = maxX - 50;
		}
		if (y > maxY) {
			y = maxY - 50;
		}

		point.set(x, y);
		 
	}

	private void toastColor(float x, float y) {
		int color = getColor(x, y);

		// A result of 0 means no pixel was read, so transparent black also produces no toast.
		if (color == 0)
			return;

		int red = Color.red(color);

		int green = Color.green(color);

		int blue = Color.blue(color);

		toast.setText("RGB(R:"+red+",G:"+green+",B:"+blue+")" + "\n提示：双击可获得更多信息。");
		toast.show();
					
	}
 

	private void alertColor(float x, float y) {
		int color = getColor(x, y);

		if (color == 0)
			return;

		int red = Color.red(color);

		int green = Color.green(color);

		int blue = Color.blue(color);

		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		TextView view = new TextView(this);
 
		// Swatch filled with the picked colour, shown in the dialog.
		view.setBackgroundColor(color);

		view.setHeight(100);
		view.setWidth(100);
	 
		
		
		AlertDialog d = new AlertDialog.Builder(this)
			.setMessage(
				"RGB(R:" + red + ",G:" + green + ",B:" + blue + ")"
				+ "\nHEX(#" + Integer.toHexString(color | 0xff000000).substring(2) + ")"
				+ "\nHSV(H:"
				+ (int) (hsv[0] * 1000) / 1000f + ",S:"
				+ (int) (hsv[1] * 1000) / 1000f + ",V:"
				+ (int) (hsv[2] * 1000) / 1000f + ")")
			.setView(view)
			.setTitle("该点处颜色信息").setCancelable(true)
			.create();

		// The button is added after create; tapping it cancels the dialog.
		d.setButton("确定", new DialogInterface.OnClickListener() {
 
			public void onClick(DialogInterface dialog, int which) {
 
				d.cancel();
			}
		});
		
		d.show();

	}

	/**
	 * Maps a touch point in view coordinates back to a bitmap pixel and returns its ARGB value, or
	 * 0 when no picture is loaded, the point falls outside the image or the pixel read throws.
	 */
	private int getColor(float x, float y) {
		int color = 0;

		float[] value = new float[9];
		matrix.getValues(value);

		float scale = value[0], xPoint = value[2], yPoint = value[5];

		// 将屏幕坐标换算为图片像素坐标
		int tempX = (int) ((x - xPoint) / scale), tempY = (int) ((y - yPoint) / scale);
		// A coordinate equal to the width or height passes this check, but getPixel then throws
		// and 0 is returned.
		if(bitmap==null||tempX<0||tempY<0||tempX>bitmap.getWidth()||tempY>bitmap.getHeight())
			return color;
		try {
			color = bitmap.getPixel(tempX, tempY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return color;
	}


}
