package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.lanraria.R;

/**
 * Applies the materialThemeOverlay attribute to a context, then reapplies any theme set on the
 * view itself.
 */
public class ThemeOverlayWrapper {
    private static final int[] themeAttrs = {
            android.R.attr.theme, R.attr.theme
    };
    private static final int[] themeOverlayAttrs = {
            R.attr.materialThemeOverlay
    };

    private static int getThemeResourceId(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
        int androidThemeId = a.getResourceId(0, 0);
        int appThemeId = a.getResourceId(1, 0);
        // TypedArray must be recycled after use, so the resource ids are read out first.
        a.recycle();

        // android:theme takes precedence over the app theme attribute; 0 means neither is set.
        return androidThemeId != 0 ? androidThemeId : appThemeId;
    }

    private static int getOverlayResourceId(
        Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a =
            context.obtainStyledAttributes(attrs, themeOverlayAttrs, defStyleAttr, defStyleRes);
        int themeOverlayId = a.getResourceId(0, 0);
        a.recycle();
        return themeOverlayId;
    }

    /**
     * Оборачивает контекст темой-оверлеем из атрибутов, если он ещё не обёрнут ею.
     */
    public static Context wrapWithThemeOverlay(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int themeOverlayId = getOverlayResourceId(context, attrs, defStyleAttr, defStyleRes);
        // Avoids stacking a second wrapper when the context already carries this overlay.
        boolean alreadyWrapped =
            (context instanceof ContextThemeWrapper)
                && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayId;
        if (themeOverlayId != 0 && !alreadyWrapped) {
            Context wrappedContext = new ContextThemeWrapper(context, themeOverlayId);
            // Read from the original context, then applied with force=true so the view's own theme
            // overrides values from the overlay.
            int themeId = getThemeResourceId(context, attrs);
            if (themeId != 0) {
                wrappedContext.getTheme().applyStyle(themeId, true);
            }
            return wrappedContext;
        }
        return context;
    }
}
