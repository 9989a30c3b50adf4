package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 负责对顶部通知的创建、显示或隐藏
 */
public class BuoyNoticeManager {
    /**
     * One shared instance holding at most one notice view at a time.
     */
    public static BuoyNoticeManager instance = new BuoyNoticeManager();
    public com.huawei.appmarket.component.buoycircle.impl.view.a noticeView;
    public WindowManager.LayoutParams layoutParams;

    public static BuoyNoticeManager getInstance() {
        return instance;
    }

    /**
     * 创建漂浮球顶部通知条
     */
    public void showNotice(Context context) {
        if (context == null) {
            AppLog.error("BuoyAutoHideManager", "showNotice error, activity is null!");
            return;
        }
        // Only Activity contexts are checked for finishing.
        if ((context instanceof Activity)) {
            if (((Activity) context).isFinishing()) {
                AppLog.error("BuoyAutoHideManager", "showNotice error, activity is finishing!");
                return;
            }
        }
        try {
            noticeView = new com.huawei.appmarket.component.buoycircle.impl.view.a(context);
            // createLayoutParams also stores its result in the field, which updateLayout later
            // reuses.
            WindowManager.LayoutParams layoutParams = createLayoutParams();
            // The view is added hidden. showNoticeView updates its layout first and then shows it.
            noticeView.setVisibility(View.GONE);
            getWindowManager(context).addView(noticeView, layoutParams);
            AppLog.info("BuoyAutoHideManager", "end showNotice");
        } catch (Exception e) {
            AppLog.error("BuoyAutoHideManager", "createNotice hide notice meet exception");
            if (noticeView != null) {
                noticeView.setVisibility(View.GONE);
            }
            // hideNotice always clears noticeView, so a failed add leaves no stale view behind.
            hideNotice(context);
        }
    }

    /**
     * 设置顶部通知栏View并刷新布局
     */
    public void setNoticeView(com.huawei.appmarket.component.buoycircle.impl.view.a noticeView) {
        // A null view is ignored, and the current view and params are kept.
        if (noticeView != null) {
            this.noticeView = noticeView;
            layoutParams = createLayoutParams();
            updateLayout();
        }
    }

    /**
     * 设置通知栏背景是否显示
     */
    public void setBackgroundVisible(boolean visible) {
        if (noticeView != null) {
            noticeView.setShowBackground(visible);
        }
    }

    /**
     * 判断点击位置是否在顶部通知栏区域内 true 在顶部通知栏区域内 false 不在顶部通知栏区域内
     */
    public boolean isTouchInNotice(float x, float y) {
        if (noticeView == null) {
            return false;
        }
        int left;
        int right;
        int top;
        int bottom;
        int[] location = new int[2];

        Context context = noticeView.getContext();
        // Window coordinates are used in multi-window or without an active cutout, screen
        // coordinates otherwise. The caller's x and y must use the same space.
        if (((context instanceof Activity))
                && ((ScreenUtils.isInMultiWindow(context)) || (!BuoyManager.getInstance().isCutoutActive((Activity) context)))) {
            noticeView.getNoticeView().getLocationInWindow(location);
        } else {
            noticeView.getNoticeView().getLocationOnScreen(location);
        }

        left = location[0];
        top = location[1];
        right = noticeView.getNoticeView().getWidth() + left;
        bottom = top + noticeView.getNoticeView().getHeight();

        // There is no top bound, so any y at or above bottom counts as inside.
        if (x >= left && x <= right && y <= bottom) {
            return true;
        }

        return false;
    }

    public void showNoticeView() {
        if (noticeView != null) {
            updateLayout();
            noticeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 从窗口中移除顶部通知栏
     */
    public void hideNotice(Context context) {
        if (context == null) {
            AppLog.error("BuoyAutoHideManager", "hideNotice error, activity is null!");
            return;
        }
        if (noticeView != null) {
            try {
                this.getWindowManager(context).removeView(noticeView);
            } catch (Exception e) {
                AppLog.error("BuoyAutoHideManager", "removeNotice meet exception");
            } finally {
                // Cleared even when removeView throws.
                noticeView = null;
            }
        }
    }

    public void hideNoticeView() {
        if (noticeView != null) {
            noticeView.setVisibility(View.GONE);
        }
    }

    /**
     * 当前模式不是nomind时返回true
     */
    public boolean isNoMindEnabled(Context context) {
        String mode = PreferenceHelper.getInstance().getMode(context);
        // A null mode also yields true.
        return (!"nomind".equals(mode));
    }

    public final WindowManager.LayoutParams createLayoutParams() {
        // Requires noticeView to be non-null.
        Context context = noticeView.getContext();
        if (("com.huawei.hwid".equals(context.getPackageName())) || (!(context instanceof Activity))) {
            // TYPE_APPLICATION_OVERLAY，不可获取焦点、非模态、在整个屏幕内布局
            layoutParams = new WindowManager.LayoutParams(2038, 296);
        } else {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        layoutParams.gravity = Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.setTitle("com.huawei.hms.game.circle");

        // Cutout mode is applied only when cutout is enabled and the buoy is full screen.
        if ((BuoyManager.getInstance().isCutoutEnabled(context)) && (BuoyStatus.getInstance().isFullScreen())) {
            BuoyManager.getInstance().setCutoutMode(layoutParams);
        }

        return layoutParams;
    }

    public final WindowManager getWindowManager(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    }

    public final void updateLayout() {
        if (noticeView == null) {
            return;
        }

        // Falls back to landscape when no configuration is available.
        int orientation = Configuration.ORIENTATION_LANDSCAPE;
        Context context = noticeView.getContext();
        LinearLayout noticeBg;
        FrameLayout.LayoutParams oldLayoutParams;
        FrameLayout.LayoutParams newLayoutParams;

        // With a cutout whose conditions fail, y keeps its previous value. It is reset to 0 only
        // when there is no cutout.
        if (BuoyManager.getInstance().hasCutout(context)) {
            if (context instanceof Activity) {
                if ((BuoyManager.getInstance().isCutoutActive((Activity) context)) && (!ScreenUtils.isInMultiWindow(context))) {
                    layoutParams.y = BuoyManager.getInstance().getCutoutHeight(context);
                }
            } else {
                if (BuoyStatus.getInstance().isFullScreen()) {
                    layoutParams.y = BuoyManager.getInstance().getCutoutHeight(context);
                }
            }
        } else {
            layoutParams.y = 0;
        }
        Configuration config = context.getResources().getConfiguration();
        if (config != null) {
            orientation = config.orientation;
        }
        if (Build.VERSION.SDK_INT >= 29 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            noticeBg =
                    (LinearLayout) noticeView.findViewById(ResourceUtils.getId("top_notice_bg"));
            if (noticeBg != null && noticeBg.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                oldLayoutParams =
                        (FrameLayout.LayoutParams) noticeBg.getLayoutParams();
                // Copies the current params, then sets the top inset as the top margin and zeroes
                // the other margins.
                newLayoutParams = new FrameLayout.LayoutParams(oldLayoutParams);
                newLayoutParams.setMargins(0, ScreenUtils.getTopInset(context), 0, 0);
                noticeBg.setLayoutParams(newLayoutParams);
            }
        }
        // The view must already be attached to this WindowManager, or updateViewLayout throws.
        getWindowManager(context).updateViewLayout(noticeView, layoutParams);
    }
}
