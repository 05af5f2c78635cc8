package jp.co.ixnerex.cencplayerlib.offline.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * スワイプを制御可能な独自PageContainer
 */
public class SwipeControlPager extends ViewPager {

    /** スワイプ許可状態を格納する */
    public boolean swipeEnabled = true;

    /**
     * コンストラクタ
     *
     * @param context 呼出元
     * @param attrs     XML属性指定
     */
    public SwipeControlPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * onInterceptTouchEvent内でのタッチイベントの独自処理
     * スワイプを許可しない場合はFalseを返す
     * 戻り値がFalseの場合は、super.onInterceptTouchEventは呼び出されない
     *
     * @param event イベント
     * @return super.onInterceptTouchEventの戻り値を返す(swipeEnabledがfalseの場合はfalse)
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // When swipeEnabled is false, the parent's interception is skipped. No drag ever starts,
        // and touches are left to the child views.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    /**
     * onTouchEvent内でのイベントの独自処理(Click処理を呼び出す)
     * スワイプを許可しない場合はFalseを返す
     * 戻り値がFalseの場合は、super.onTouchEventは呼び出されない
     *
     * @param event イベント
     * @return super.onTouchEventの戻り値を返す(swipeEnabledがfalseの場合はfalse)
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // クリックイベントを発行
        performClick();
        // performClick above runs for every event, whatever swipeEnabled holds. Only the paging is
        // skipped when it is false.
        return swipeEnabled && super.onTouchEvent(event);
    }

    /**
     * Click処理を呼び出し
     * 親クラスのperformClickをオーバーライドするため再定義
     *
     * @return super.performClickの戻り値を返す
     */
    @Override
    public final boolean performClick() {
        return super.performClick();
    }

    /**
     * スワイプを許可するかどうか定義
     *
     * @param enabled true: 有効以外は無効
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }
}
