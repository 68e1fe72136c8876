/*
 * TextView that always reports itself as focused, so TextView marquee scrolling, which runs only
 * for a focused or selected view, keeps going without real focus. Focus changes are passed on only
 * when focus is gained, so a loss of view or window focus never reaches TextView.
 */
package com.galdevio.radio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

//------------------------------------------------------------------------------
public class ScrollingTextView extends TextView
{
   public ScrollingTextView(Context context)
   {
      super(context);
   }
   
   public ScrollingTextView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }
   public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   public boolean isFocused()
   {
      // Constant true, whatever the real focus state is.
      return true;
   }

   @Override
   protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
   {
      // Losses are swallowed so TextView never handles focus going away.
      if (focused)
         super.onFocusChanged(focused, direction, previouslyFocusedRect);
   }

   @Override
   public void onWindowFocusChanged(boolean focused)
   {
      // Losing window focus is dropped as well, for the same reason.
      if (focused)
         super.onWindowFocusChanged(focused);
   }
}
