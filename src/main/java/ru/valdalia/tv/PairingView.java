/*
 * Builds a television pairing screen from absolutely placed views on a fixed 960x540 dp inner
 * layout, which is scaled to fit the real view size. The screen has two modes, and state()
 * switches between them. Status mode shows a heading and message. Pairing mode shows instructions,
 * a six-digit code box, a 3x4 keypad and a connect button, with D-pad focus links wired between
 * them. Keypad presses go through edit(), and the connect button goes through submit(). submit()
 * locks every control and passes the code to the Submit callback. The controls stay locked until
 * state() is called again.
 */
package ru.valdalia.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class PairingView extends FrameLayout {
   /**
    * Receives the entered code, always six characters long, after submit() has disabled every
    * control.
    */
   interface Submit { void pair(String code); }
   private static final int WHITE = 0xffffffff, TILE = 0xfff6f7f5, BACKGROUND = 0xfff6f7f5,
      BORDER = 0xffcbd3cf, FOCUS = 0xffe8edfc, MUTED = 0xff626c72,
      INK = 0xff202b31, ACCENT = 0xff3156d9, ERROR = 0xffa62331;
   private final Submit submit;
   private final FrameLayout canvas;
   private final TextView title, detail, error;
   /**
    * Holds the decorative and instruction views. state() shows them only in pairing mode. The code
    * box, keypad and connect button are toggled separately because they also need re-enabling.
    */
   private final List<View> pairingOnly = new ArrayList<>();
   /**
    * Keypad in grid order: digits 1–9, then clear, 0, delete. Key i sits at column i % 3 and row i
    * / 3.
    */
   private final Button[] keys = new Button[12];
   private final Button connect, language;
   private final CodeInput code;
   /**
    * busy is set only by submit() and cleared only by state(). Together with pairing, it gates
    * edit() and submit().
    */
   private boolean pairing, busy;
   PairingView(Context context, Submit submit, Runnable choice) {
      super(context); this.submit = submit;
      setBackgroundColor(BACKGROUND);
      canvas = new FrameLayout(context);
      addView(canvas, new LayoutParams(dp(960), dp(540), Gravity.CENTER));
      place(new BrandMark(context), 60, 29, 30, 30);
      TextView brand = label("brand.example", 28, ACCENT, "sans-serif-medium");
      brand.setLetterSpacing(-.055F); place(brand, 94, 27, 210, 38);
      language = button(AppLanguage.currentName(context), 16, false); language.setId(R.id.language_selector);
      language.setContentDescription(string(R.string.language_choice));
      place(language, 690, 27, 210, 38);
      language.setOnClickListener(view -> choice.run());
      // Added before the keypad views, so it draws behind them as the panel of the entry area.
      View tablet = new View(context); tablet.setBackground(shape(WHITE, 0xffdce0dc));
      place(tablet, 548, 94, 352, 416); pairingOnly.add(tablet);
      Television television = new Television(context); place(television, 64, 120, 132, 80);
      pairingOnly.add(television);
      title = label(string(R.string.connecting), 44, INK, "sans-serif-condensed");
      title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
      title.setLetterSpacing(-.025F); title.setLineSpacing(0, 1.05F);
      place(title, 64, 220, 456, 112);
      detail = label(string(R.string.checking_connection), 18, MUTED, "sans-serif");
      detail.setLineSpacing(dp(4), 1);
      place(detail, 64, 348, 442, 128);
      String[] steps = {string(R.string.pair_step_one), string(R.string.pair_step_two),
                        string(R.string.pair_step_three)};
      // Places the step rows at y 342, 394 and 446. They share space with detail, but state()
      // never shows both at once.
      for (int i = 0; i < 3; i++) {
         TextView number = label(String.valueOf(i + 1), 16, ACCENT, "sans-serif-medium");
         place(number, 64, 342 + i*52, 24, 24); pairingOnly.add(number);
         TextView step = label(steps[i], 16, INK, "sans-serif");
         step.setLineSpacing(dp(3), 1);
         place(step, 96, 340 + i*52, 416, 48); pairingOnly.add(step);
      }
      TextView heading = label(string(R.string.connect_screen), 28, INK, "sans-serif-condensed");
      heading.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
      place(heading, 572, 112, 304, 35);
      pairingOnly.add(heading);
      TextView entryLabel = label(string(R.string.code_label), 14, MUTED, "sans-serif");
      place(entryLabel, 572, 151, 304, 20);
      pairingOnly.add(entryLabel);
      // Needs an id because the focus links below refer to it.
      code = new CodeInput(context); code.setId(View.generateViewId());
      place(code, 572, 176, 304, 50);
      error = label("", 13, ERROR, "sans-serif");
      error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      error.setMaxLines(2);
      place(error, 572, 233, 304, 34);
      TextView help = label(string(R.string.code_hint), 12, MUTED, "sans-serif");
      help.setGravity(Gravity.CENTER);
      place(help, 562, 491, 324, 17);
      pairingOnly.add(help);
      String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9",
                         string(R.string.clear), "0", string(R.string.delete_digit)};
      // edit() matches these values rather than the labels, so translated labels for clear and
      // delete don't change behaviour.
      final String[] values = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "⌫"};
      for (int i = 0; i < keys.length; i++) {
         final int index = i;
         // Clear and delete (indexes 9 and 11) show words, so they get a smaller text size than
         // the digits.
         Button key = button(labels[i], i == 9 || i == 11 ? 13 : 23, false);
         keys[i] = key;
         key.setContentDescription(i == 9 ? string(R.string.clear_code) :
            i == 11 ? string(R.string.delete_last_digit) : string(R.string.digit_accessibility, labels[i]));
         // Example: i = 10 ("0") is at column 1, row 3, which gives x = 572 + 104 = 676 and y =
         // 270 + 126 = 396.
         place(key, 572 + (i % 3) * 104, 270 + (i / 3) * 42, 96, 36);
         key.setOnClickListener(view -> edit(values[index]));
      }
      connect = button(string(R.string.show_menu), 17, true);
      place(connect, 572, 444, 304, 40);
      connect.setOnClickListener(view -> submit());
      // Left from the first column goes to the code box, and up from the top row goes to the
      // language button. Down from the bottom row goes to connect, and right on the last column
      // stays put. keys[i - 1] is read only when column is not 0, and keys[i + 1] only when column
      // is not 2, so no index goes out of range. Example: key 5 (i = 4) links left to 4, right to
      // 6, up to 2 and down to 8.
      for (int i = 0; i < keys.length; i++) {
         final int column = i % 3;
         keys[i].setNextFocusLeftId(column == 0 ? code.getId() : keys[i - 1].getId());
         keys[i].setNextFocusRightId(column == 2 ? keys[i].getId() : keys[i + 1].getId());
         keys[i].setNextFocusUpId(i < 3 ? language.getId() : keys[i - 3].getId());
         keys[i].setNextFocusDownId(i >= 9 ? connect.getId() : keys[i + 3].getId());
      }
      connect.setNextFocusUpId(keys[10].getId()); connect.setNextFocusLeftId(code.getId());
      // Pointing down and right at itself keeps D-pad focus from leaving the screen past the
      // button.
      connect.setNextFocusDownId(connect.getId()); connect.setNextFocusRightId(connect.getId());
      code.setNextFocusRightId(keys[0].getId()); code.setNextFocusDownId(keys[0].getId());
      code.setNextFocusUpId(language.getId()); language.setNextFocusDownId(keys[0].getId());
      // Down, center and enter on the code box are consumed for both press and release so the
      // EditText never handles them. Focus moves on the press only: to connect when the code is
      // complete, otherwise to the first key.
      code.setOnKeyListener((view, keyCode, event) -> {
         if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_CENTER
            && keyCode != KeyEvent.KEYCODE_ENTER) return false;
         if (event.getAction() == KeyEvent.ACTION_DOWN)
            (code.length() == 6 ? connect : keys[0]).requestFocus();
         return true;
      });
      code.addTextChangedListener(new TextWatcher() {
         public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
         public void onTextChanged(CharSequence value, int start, int before, int count) {
            // Any edit clears a shown error and the red border that submit() or state() may have
            // set.
            error.setText(""); code.invalid = false; code.invalidate();
         }
         public void afterTextChanged(Editable value) {
            // Reaching six digits moves focus to connect, but not while a submission is running.
            if (value.length() == 6 && !busy) connect.requestFocus();
         }
      });
      // Starts in status mode with pairing false, so edit() and submit() ignore input until
      // state(..., true) is called.
      state(string(R.string.connecting), string(R.string.checking_connection), false);
   }
   private int dp(float value) {
      // Example: at density 1.5, dp(960) = 1440 pixels.
      return Math.round(value * getResources().getDisplayMetrics().density);
   }
   private String string(int resource, Object... arguments) {
      return getContext().getString(resource, arguments);
   }
   // Scales the fixed 960x540 layout to fit the available size.
   @Override
   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // Example: a 1280x720 pixel view at density 2 gives min(1280/1920, 720/1080) ≈ 0.667.
      // Scaling uses the default center pivot, and the canvas is centered by gravity, so the
      // result stays centered.
      float scale = Math.min((float)width / dp(960), (float)height / dp(540));
      canvas.setScaleX(scale); canvas.setScaleY(scale);
   }
   private void place(View child, int x, int y, int width, int height) {
      // Coordinates are in the 960x540 dp design grid, set as margins from the top-left of canvas.
      FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(dp(width), dp(height));
      parameters.leftMargin = dp(x); parameters.topMargin = dp(y);
      canvas.addView(child, parameters);
   }
   private TextView label(String value, int size, int color, String family) {
      TextView text = new TextView(getContext());
      text.setText(value); text.setTextSize(size); text.setTextColor(color);
      text.setTypeface(Typeface.create(family, Typeface.NORMAL));
      text.setIncludeFontPadding(false); return text;
   }
   private GradientDrawable shape(int fill, int stroke) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(fill); drawable.setCornerRadius(dp(6));
      // A stroke of 0 means no border. An ACCENT border is drawn 3 dp wide, and any other colour 1
      // dp.
      if (stroke != 0)
         drawable.setStroke(dp(stroke == ACCENT ? 3 : 1), stroke);
      return drawable;
   }
   private Button button(String value, int size, boolean primary) {
      Button button = new Button(getContext());
      button.setId(View.generateViewId());
      button.setText(value); button.setTextSize(size);
      button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      button.setAllCaps(false); button.setPadding(0, 0, 0, 0);
      button.setMinHeight(0); button.setMinWidth(0);
      button.setMinimumHeight(0); button.setMinimumWidth(0);
      button.setStateListAnimator(null); button.setElevation(0);
      button.setFocusable(true); button.setFocusableInTouchMode(false);
      // StateListDrawable and ColorStateList use the first matching state set. So disabled must
      // come before pressed, pressed before focused, and the empty catch-all set must come last.
      int[][] states = {
         {-android.R.attr.state_enabled}, {android.R.attr.state_pressed},
         {android.R.attr.state_focused}, {}
      };
      StateListDrawable background = new StateListDrawable();
      background.addState(states[0], shape(FOCUS, BORDER));
      background.addState(states[1], shape(0xff2443b3, ACCENT));
      background.addState(states[2], shape(primary ? 0xff2443b3 : FOCUS, primary ? INK : ACCENT));
      background.addState(states[3], shape(primary ? ACCENT : TILE, primary ? ACCENT : BORDER));
      button.setBackground(background);
      // Text colours follow the same order: muted when disabled, white when pressed, and white or
      // ink by role otherwise.
      button.setTextColor(new ColorStateList(states, new int[]
         {MUTED, WHITE, primary ? WHITE : INK, primary ? WHITE : INK}));
      return button;
   }
   private void submit() {
      // Ignored outside pairing mode and during a running submission, so repeated presses cannot
      // call pair twice.
      if (!pairing || busy) return;
      // An incomplete code shows an error and a red box, and sends focus back to the first key
      // without locking anything.
      if (code.length() != 6) {
         error.setText(string(R.string.enter_all_digits)); code.invalid = true;
         code.invalidate(); keys[0].requestFocus(); return;
      }
      busy = true; connect.setEnabled(false);
      connect.setText(string(R.string.connecting_busy));
      language.setEnabled(false);
      for (Button key : keys) key.setEnabled(false);
      // Everything is now disabled and busy is true; only state() re-enables the controls.
      code.setEnabled(false); submit.pair(code.getText().toString());
   }
   void edit(String value) {
      // Example: "123" with delete becomes "12", with "C" becomes "", and "123456" with "7" stays
      // "123456". setText fires the TextWatcher, which clears the error and may move focus to
      // connect.
      if (!pairing || busy) return;
      String digits = code.getText().toString();
      if (value.equals("C")) digits = "";
      else if (value.equals("⌫")) digits = digits.isEmpty() ? digits :
         digits.substring(0, digits.length() - 1);
      else if (digits.length() < 6) digits += value;
      // Keeps the caret at the end so later typed digits append.
      code.setText(digits); code.setSelection(digits.length());
   }
   /**
    * Also requires the view itself to be visible, unlike isPairing().
    */
   boolean acceptsInput() { return pairing && !busy && getVisibility() == VISIBLE; }
   void clearCode() { code.setText(""); }
   String currentCode() { return code.getText().toString(); }
   void restoreCode(String saved) {
      // Only a string of at most six ASCII digits is applied, and an empty string clears the box.
      // Anything else leaves the current code unchanged.
      if (saved.matches("[0-9]{0,6}")) code.setText(saved);
   }
   boolean isBusy() { return busy; }
   boolean isPairing() { return pairing; }
   /**
    * In pairing mode the title is replaced by a fixed string, and heading is used only to decide
    * whether message is shown as an error. The code box is not cleared, so a rejected code stays
    * available for editing. Focus then goes to connect if the code is complete, otherwise to the
    * first key.
    */
   void state(String heading, String message, boolean pairingState) {
      pairing = pairingState; busy = false; setVisibility(VISIBLE);
      language.setEnabled(true); title.setText(pairingState ? string(R.string.pair_hero) : heading);
      detail.setText(message); detail.setVisibility(pairingState ? GONE : VISIBLE);
      for (View child : pairingOnly)
         child.setVisibility(pairingState ? VISIBLE : GONE);
      // Example: state(string(R.string.pair_title), m, true) shows no error, while any other heading
      // with pairingState true shows m in red under the box.
      boolean invalid = pairingState && !heading.equals(string(R.string.pair_title));
      error.setText(invalid ? message : ""); code.invalid = invalid; code.invalidate();
      code.setVisibility(pairingState ? VISIBLE : GONE); code.setEnabled(true);
      for (Button button : keys) {
         button.setVisibility(pairingState ? VISIBLE : GONE);
         button.setEnabled(true);
      }
      connect.setVisibility(pairingState ? VISIBLE : GONE);
      connect.setEnabled(true);
      connect.setText(string(R.string.show_menu));
      if (pairingState) (code.length() == 6 ? connect : keys[0]).requestFocus();
   }
   /**
    * Decorative drawing hidden from accessibility. It is drawn on a 240x144 grid stretched to the
    * view size, so at 132x80 dp the grid is scaled by about 0.55 on each axis.
    */
   private final class Television extends View {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Television(Context context) {
         super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      }
      @Override protected void onDraw(Canvas canvas) {
         canvas.save();
         canvas.scale(getWidth() / 240F, getHeight() / 144F);
         paint.setStyle(Paint.Style.FILL); paint.setColor(FOCUS);
         canvas.drawRoundRect(new RectF(3, 3, 237, 127), 9, 9, paint);
         paint.setStyle(Paint.Style.STROKE); paint.setColor(ACCENT);
         paint.setStrokeWidth(3); paint.setStrokeCap(Paint.Cap.ROUND);
         canvas.drawRoundRect(new RectF(3, 3, 237, 127), 9, 9, paint);
         canvas.drawLine(120, 128, 120, 141, paint);
         canvas.drawLine(94, 141, 146, 141, paint);
         paint.setStrokeWidth(5);
         canvas.drawLine(25, 27, 102, 27, paint);
         canvas.drawLine(25, 43, 70, 43, paint);
         // Alpha 90 applies to the lower lines and the first dot, and is restored before the
         // second dot. setColor at the start of each draw resets it to opaque.
         paint.setStrokeWidth(3); paint.setAlpha(90);
         for (int y : new int[]{70, 92}) {
            canvas.drawLine(25, y, 87, y, paint);
            canvas.drawLine(152, y, 214, y, paint);
         }
         paint.setStyle(Paint.Style.FILL);
         canvas.drawCircle(111, 93, 7, paint); paint.setAlpha(255);
         canvas.drawCircle(111, 71, 7, paint);
         canvas.restore();
      }
   }
   /**
    * Draws its own six-cell display instead of the normal text, and never calls super.onDraw. The
    * soft keyboard and cursor are suppressed, so input comes from the keypad, D-pad digits or
    * hardware keys. PairingView sets invalid to turn the border red.
    */
   private final class CodeInput extends EditText {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      private final RectF box = new RectF();
      private final Typeface digits = Typeface.create("sans-serif-medium", Typeface.NORMAL);
      boolean invalid;
      CodeInput(Context context) {
         super(context); setSingleLine(); setInputType(InputType.TYPE_CLASS_NUMBER);
         // Caps typed or pasted input at six characters, matching the limit edit() applies to
         // keypad input.
         setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
         setShowSoftInputOnFocus(false); setCursorVisible(false); setLongClickable(false);
         setBackgroundColor(0); setPadding(0, 0, 0, 0);
         setContentDescription(string(R.string.code_accessibility));
         setFocusableInTouchMode(true);
      }
      /**
       * Reports itself as a plain EditText to accessibility services.
       */
      @Override public CharSequence getAccessibilityClassName() { return EditText.class.getName(); }
      @Override protected void onDraw(Canvas canvas) {
         // Example: a box 300 pixels wide gives cells of 50 pixels, so the third digit is centered
         // at x = 125.
         String value = getText().toString(); float cell = getWidth() / 6F;
         box.set(dp(2), dp(2), getWidth() - dp(2), getHeight() - dp(2));
         paint.setStyle(Paint.Style.FILL); paint.setColor(TILE);
         canvas.drawRoundRect(box, dp(6), dp(6), paint);
         paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(isFocused() ? 3 : 1));
         // The invalid state takes priority over focus, so an error stays red even while the box
         // is focused.
         paint.setColor(invalid ? ERROR : isFocused() ? ACCENT : BORDER);
         canvas.drawRoundRect(box, dp(6), dp(6), paint);
         // Each of the six cells shows either its digit or a placeholder dot.
         for (int i = 0; i < 6; i++) {
            float left = i * cell; paint.setStyle(Paint.Style.FILL);
            if (i < value.length()) {
               paint.setColor(INK); paint.setTextSize(dp(30));
               paint.setTypeface(digits); paint.setTextAlign(Paint.Align.CENTER);
               // ascent is negative, so subtracting half of ascent plus descent centers the glyphs
               // vertically on the box.
               float baseline = getHeight() / 2F - (paint.ascent() + paint.descent()) / 2;
               canvas.drawText(value.substring(i, i + 1), left + cell / 2, baseline, paint);
            } else {
               paint.setColor(0xff818a90);
               canvas.drawCircle(left + cell / 2, getHeight() / 2F, dp(2), paint);
            }
         }
      }
      /**
       * Consumes every touch, and on release only focuses and clicks. This skips EditText's own
       * touch handling, such as selection and showing the keyboard.
       */
      @Override public boolean onTouchEvent(MotionEvent event) {
         if (event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            performClick();
         }
         return true;
      }
      @Override public boolean performClick() {
         super.performClick(); return true;
      }
   }
   /**
    * Decorative mark drawn on a 36x36 grid scaled to the view size, and hidden from accessibility.
    */
   private final class BrandMark extends View {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      BrandMark(Context context) {
         super(context);
         setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      }
      @Override protected void onDraw(Canvas canvas) {
         canvas.save();
         canvas.scale(getWidth() / 36F, getHeight() / 36F);
         paint.setColor(ACCENT);
         Path mark = new Path();
         mark.moveTo(5, 7); mark.lineTo(30, 7); mark.lineTo(30, 13); mark.lineTo(19, 13);
         mark.lineTo(19, 29); mark.lineTo(12, 29); mark.lineTo(12, 13); mark.lineTo(5, 13);
         mark.close(); canvas.drawPath(mark, paint);
         canvas.drawRoundRect(new RectF(25, 19, 33, 31), 4, 4, paint);
         canvas.restore();
      }
   }
}
