package jp.co.meltadex.ScanStamp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * イメージ編集機能を提供するクラス
 * 拡大・スクロールの機能を提供する。
 */
public class TouchImageView extends ImageView{

	/** 通常モード */
	private static final int NONE = 0;
	/** 拡大モード */
	private static final int ZOOM = 2;

	/** 編集前のイメージ状態 */
	private Matrix mMatrix = new Matrix();
	/** 編集前のイメージ状態(ピンチ操作前) */
	private Matrix mSavedMatrix = new Matrix();
	/**
	 * Built in init(); touchDetector below is built during field initialization instead, before
	 * init() sets c and preferences, which its listener reads only once events arrive.
	 */
	private ScaleGestureDetector gesDetect = null;
	/** 拡大操作基準用変数 */
	private Matrix baseMatrix =new Matrix();
	/** 拡大・スクロール後のイメージ状態 */
	private Matrix imgMatrix =new Matrix();
	GestureDetector gestureDetector;
	/**
	 * ZOOM from pinch start to pinch end; scrolling and long press are ignored while it is set.
	 */
	private int mMode = NONE;
	/** スクロール用変数 */
	private PointF mStartPoint = new PointF();
	/** コンストラクタ用コンテキスト変数 */
	private Context c;
	/** スクロール処理用ビューグループ */
	private ViewGroup.MarginLayoutParams param;
	/** ダウンクリック時のビューの配置(左) */
	private int downLeftMargine;
	/** ダウンクリック時のビューの配置(上) */
	private int downTopMargine;
	/** ダウンクリック時のX座標 */
	private float downX;
	/** ダウンクリック時のY座標 */
	private float downY;
	private SharedPreferences preferences;

	/**
	 * TouchImageViewクラスのコンストラクタ
	 * @param context コンテキスト
	 */
	public TouchImageView(Context context) {
		super(context);
		init(context);
	}
	/**
	 * TouchImageViewクラスのコンストラクタ
	 * @param context コンテキスト
	 * @param attrs XMLから指定された属性のマッピング
	 */
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * TouchImageViewクラスのコンストラクタ
	 * @param context コンテキスト
	 * @param attrs XMLファイルから指定された属性のマッピング
	 * @param defStyle ウィジェットに適用するスタイルのリソース ID、またはデフォルトのスタイルを継承中の場合は 0
	 */
	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * スクロール時の処理を提供するクラス
	 * イベント処理タイミングでの機能を提供する。
	 */
	private GestureDetector touchDetector = new GestureDetector(new GestureDetector.OnGestureListener(){

		@Override
		/** シングルタップ用処理 */
		public boolean onSingleTapUp(MotionEvent arg0) {
			/** イベントは不要 */
			return false;
		}
		@Override
		/** スクロール時の処理 */
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
				float arg2, float arg3)
		{
			boolean result = false;
			/** 拡大のモードでない かつ タッチが1点であるとき */
			if(mMode != ZOOM && arg1.getPointerCount() == 1)
			{
				/** 現在の状態からの指の移動の差分を取得 */
				float rx = arg1.getRawX() - downX;
				float ry = arg1.getRawY() - downY;
				// The new margin is the margin at touch-down plus the finger travel in raw screen
				// coordinates, which do not shift as the view moves. Example: margin 100, finger
				// moved 30, margin becomes 130.
				param.leftMargin = downLeftMargine + (int) rx;
				param.topMargin = downTopMargine + (int) ry;
				/** スクロール */
				TouchImageView.this.layout(param.leftMargin, param.topMargin, 
						param.leftMargin + TouchImageView.this.getWidth() , 
						param.topMargin + TouchImageView.this.getHeight());
				result = true;
			}
			return result;
		}
		@Override
		/** ロングタップでの処理 */
		public void onLongPress(MotionEvent arg0) 
		{
			if(mMode != ZOOM)
			{
				/** トーストを表示しビューを透明にする */
				Toast.makeText(c, "LongPress - image delete", Toast.LENGTH_LONG).show();
				// Image alpha 0 of 255 hides the picture, but the view stays in the layout and
				// still takes touches.
				TouchImageView.this.setAlpha(0);
				
			}
		}
		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) 
		{
			/** イベントは不要 */
			return false;
		}
		@Override
		public void onShowPress(MotionEvent arg0) {			
		}
		@Override
		public boolean onDown(MotionEvent arg0) 
		{
			/** ビューのカラーフィルタを適用 */
			if(preferences.getInt(c.getString(R.string.sp_color), 0) != 0){
				TouchImageView.this.setColorFilter(preferences.getInt(c.getString(R.string.sp_color), 0), PorterDuff.Mode.SRC_IN);
			}
			/** ビューのグループ情報を取得 */
			param = (ViewGroup.MarginLayoutParams)TouchImageView.this.getLayoutParams();
			/** スクロールの始点を保持 */
			mStartPoint.set(arg0.getX(), arg0.getY());
			/** 編集前のイメージ状態(ピンチ操作前)を保持 */
			mSavedMatrix.set(mMatrix);

			/** 現在の座標を保持 */
			downX = arg0.getRawX();
			// Raw position and margins are saved together; onScroll measures from this pair.
			downY = arg0.getRawY();
			/** 現在のビューの配置を保持 */
			downLeftMargine = param.leftMargin;
			downTopMargine = param.topMargin;
			return true;
		}
	});

	/** 拡大リサイズ用リスナー */
	private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener 
	= new ScaleGestureDetector.SimpleOnScaleGestureListener() 
	{
		/** 処理中のタッチ位置 */
		private double crntPtX = 0;
		/** 処理前のタッチ位置 */
		private double prevPtX = 0;
		/** 処理中のタッチ位置 */
		private double crntPtY = 0;
		/** 処理前のタッチ位置 */
		private double prevPtY = 0;
		
		/** リサイズ開始時処理 */
		public boolean onScaleBegin(ScaleGestureDetector detector) 
		{
			// Set first so that onScroll and onLongPress ignore the gesture from now on.
			mMode = ZOOM;
			//タッチしている２点の前回の距離
			crntPtX = detector.getPreviousSpan();
			//タッチしている２点の現在の距離
			prevPtX = detector.getCurrentSpan();
			/** 編集前のイメージ状態の保持 */
			baseMatrix.set(imgMatrix);
			return super.onScaleBegin(detector);
		}
		/** リサイズ処理 */
		public boolean onScale(ScaleGestureDetector detector) 
		{
			/** 処理準備　イメージ状態の初期化 */
			imgMatrix.set(baseMatrix);
			/** 拡大を設定 */
			imgMatrix.postScale(detector.getScaleFactor(), 
					detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			//ピンチ操作の中心点
			crntPtX = detector.getFocusX();
			crntPtY = detector.getFocusY();

			prevPtX = detector.getScaleFactor();
			// The matrix is applied only while both width and height times the factor stay above
			// 40. Example: a 100x30 view at factor 1.2 gives a height of 36, so it is not applied,
			// and imgMatrix goes back to the matrix shown, which the next pinch starts from.
			if(TouchImageView.this.getWidth()*detector.getScaleFactor() > 40
					&&TouchImageView.this.getHeight()*detector.getScaleFactor() > 40)
			{
				/** マトリックスを設定 */
				TouchImageView.this.setImageMatrix(imgMatrix);
			}
			else imgMatrix.set(TouchImageView.this.getImageMatrix());

			return super.onScale(detector);
		
		} 
		/** リサイズ終了時処理 */
		public void onScaleEnd(ScaleGestureDetector detector) 
		{
			super.onScaleEnd(detector);
		    // Scrolling and long press resume once the pinch ends.
		    mMode = NONE; 
		} 
	};

	/**
	 * イベント処理用リスナー
	 * 拡大・スクロールの処理を行う
	 * 拡大が処理されている場合はスクロールを処理しない
	 * 拡大が処理されていない場合のみスクロール・長押しの処理をおこなう
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		/** 処理結果の初期化 */
		boolean isTouchEvent = true;
		/** 拡大リスナーの呼び出し */
		gesDetect.onTouchEvent(ev);
		/** 拡大処理中でない場合スクロールの処理を行う */
		if (!gesDetect.isInProgress()){
			// Fed only while no pinch is in progress.
			touchDetector.onTouchEvent(ev);
			// Long press is enabled by default, so this is normally true and the view keeps
			// receiving the gesture.
			isTouchEvent = touchDetector.isLongpressEnabled(); 
		} 
		return isTouchEvent; 
	} 

	/**
	 * 初期設定
	 * イメージの設定。拡大のリスナ設定を行う。
	 * @param context
	 */

	@SuppressWarnings("deprecation")
	private void init(Context context) 
	{
		c = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(c);
		/** イベントが発生する宣言 */
        setClickable(true); 
        // Without MATRIX scale type, setImageMatrix has no visible effect.
        setScaleType(ImageView.ScaleType.MATRIX);
		/** 拡大リスナーの生成 */
		gesDetect = new ScaleGestureDetector(context, onScaleGestureListener);
	}
}
