/*
 * FrameLayout that remembers the window insets it last received and, after drawing its children,
 * paints one drawable into the four inset bands along its edges. The drawable is attribute index 0
 * of the ScrimInsetsFrameLayout styleable. Drawing stays off until fitSystemWindows has stored
 * insets, and only then if a drawable exists. The drawable's callback is attached only while the
 * view is in a window, so the drawable can ask for a redraw.
 */
package com.galdevio.radio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class ScrimInsetsFrameLayout extends FrameLayout
{
   private Drawable statusBarBackground;
   /**
    * Null until the first fitSystemWindows call, and draw paints nothing while it is null.
    */
   private Rect lastInsets;
   /**
    * Reused for each of the four bands on every draw, so no Rect is allocated per frame.
    */
   private Rect tempRect = new Rect();
   /**
    * Stored by setOnInsetsCallback. The interface declares no methods.
    */
   private InsetsCallback insetsCallback;

   public interface InsetsCallback
   {
   }

   //---------------------------------------------------------------------------
   public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      this.initAttributes(context, attrs, 0);
   }

   //---------------------------------------------------------------------------
   public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      this.initAttributes(context, attrs, defStyle);
   }

   //---------------------------------------------------------------------------
   private void initAttributes(Context context, AttributeSet attrs, int defStyle)
   {
      // Only index 0 is read, the first attribute in the styleable.
      final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
      if (styledAttributes == null) return;

      this.statusBarBackground = styledAttributes.getDrawable(0);
      // Recycled right after reading. The drawable stays valid because it is a separate object.
      styledAttributes.recycle();

      // Drawing is off until insets arrive, and fitSystemWindows turns it back on.
      this.setWillNotDraw(true);
   }

   //---------------------------------------------------------------------------
   @Override
   public void draw(Canvas canvas)
   {
      // Children are drawn first, so the bands cover them.
      super.draw(canvas);
      int width = this.getWidth();
      int height = this.getHeight();

      if (this.lastInsets != null && this.statusBarBackground != null)
      {
         int sc = canvas.save();
         // Offsetting by the scroll position keeps the bands fixed to the view's frame while the
         // content scrolls.
         canvas.translate(this.getScrollX(), this.getScrollY());

         // Example: a 1080x1920 view with insets top 63, bottom 126 and left and right 0 gives a
         // top band (0,0,1080,63) and a bottom band (0,1794,1080,1920). The side bands span only
         // 63 to 1794, so corners are not painted twice, and zero insets give empty bands.
         this.tempRect.set(0, 0, width, this.lastInsets.top);
         this.statusBarBackground.setBounds(this.tempRect);
         this.statusBarBackground.draw(canvas);

         this.tempRect.set(0, height - this.lastInsets.bottom, width, height);
         this.statusBarBackground.setBounds(this.tempRect);
         this.statusBarBackground.draw(canvas);

         this.tempRect.set(0, this.lastInsets.top, this.lastInsets.left, height - this.lastInsets.bottom);
         this.statusBarBackground.setBounds(this.tempRect);
         this.statusBarBackground.draw(canvas);

         this.tempRect.set(width - this.lastInsets.right, this.lastInsets.top, width, height - this.lastInsets.bottom);
         this.statusBarBackground.setBounds(this.tempRect);
         this.statusBarBackground.draw(canvas);

         canvas.restoreToCount(sc);
      }
   }

   // ---------------------------------------------------------------------------
   @Override
   protected boolean fitSystemWindows(Rect insets)
   {
      // Copied so that later changes to the Rect passed in cannot alter the stored insets.
      this.lastInsets = new Rect(insets);
      this.setWillNotDraw(this.statusBarBackground == null);
      android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
      // Returning true marks the insets as consumed, so children do not apply them again.
      return true;
   }

   // ---------------------------------------------------------------------------
   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();
      // Attached here and cleared on detach, so a detached view is not held as the drawable's
      // callback.
      if (this.statusBarBackground != null) this.statusBarBackground.setCallback(this);
   }

   // ---------------------------------------------------------------------------
   @Override
   protected void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      if (this.statusBarBackground != null)
         this.statusBarBackground.setCallback(null);
   }

   // ---------------------------------------------------------------------------
   public void setOnInsetsCallback(InsetsCallback callback)
   {
      this.insetsCallback = callback;
   }
}
