/*
 * Runs the calculator screen: each non-empty edit of the input starts a CalculationThread that
 * evaluates the text off the UI thread and posts the outcome to the result view. The static
 * calcThread field acts as a busy flag, so only one calculation runs at a time, and edits made
 * while busy show a snackbar that offers to stop it. Text, function and delete helpers edit the
 * input at its selection; those calling stopCalculation first clear the flag, so their own edit
 * starts a fresh calculation. The toolbar menu opens AboutActivity in about or help mode.
 */
package jerry.coolcalculator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroupOverlay;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;

import jerry.coolcalculator.adapter.MainPagerAdapter;
import jerry.coolcalculator.engine.Calculator;
import jerry.coolcalculator.engine.Constants;
import jerry.coolcalculator.engine.FunctionDef;
import jerry.coolcalculator.engine.NumericValue;
import jerry.coolcalculator.engine.OperatorSettings;
import jerry.coolcalculator.view.AutoFitTextWatcher;
import jerry.coolcalculator.view.DepthPageTransformer;
import jerry.coolcalculator.view.TabGroup;

public class MainActivity extends AppCompatActivity {

	public class CalculationThread extends Thread {

		private final String expression;
		/**
		 * False for runs started by typing, where a failure just blanks the result; evaluate sets
		 * it so errors are shown.
		 */
		private volatile boolean showErrors = false;

		public CalculationThread(String expression) {

			super();
			this.expression = expression;
		}

		public void setShowErrors(boolean showErrors) {

			this.showErrors = showErrors;
		}

		/**
		 * Decides whether a successful result gets a leading '=': "12" becomes "=12", "-3" becomes
		 * "=-3", and a result starting with the infinity sign also gets it; results starting with
		 * any other character are shown unchanged.
		 */
		public boolean isNumberOrSign(char c) {

			if('0' <= c && '9' >= c)
				return true;
			switch (c) {
				case '+':
				case '-':
				case '\u221e':
					return true;
				default:
					return false;
			}
		}

		@Override
		public void run() {

			// The evaluation runs on this worker thread; all view updates are posted back with
			// runOnUiThread because views may only be touched on the UI thread.
			final NumericValue val = Calculator.calculate(expression);
			runOnUiThread(() -> {

				// Only the thread in the busy flag clears it, on the UI thread where the flag is set,
				// so a stopped thread leaves its successor's flag alone; a result for an input that
				// has changed since is stale and is not shown.
				if(calcThread == this)
					calcThread = null;
				if(!expression.equals(getInputText()))
					return;
				if(val == null) {

					resultText.setTextColor(errorColor);
					resultText.setText("未知错误");
					return;
				}

				final String res = val.value.toString();
				// sign 0 marks a successful result
				if(val.getSign() == 0) {

					// The full text is stored even when it is too long to display.
					Constants.setLastResult(res);
					resultText.setTextColor(successColor);
					if(res.length() > 256)
						resultText.setText("数值太大，不能显示");
					else
						resultText.setText((res.length() > 0 && isNumberOrSign(res.charAt(0))) ? ('=' + res) : res);
				} else if(!showErrors) {
					resultText.setText("");
				} else {

					resultText.setTextColor(errorColor);
					// Codes 1 and 2 show the value text itself in the error color, code 3 shows
					// the forced-stop notice, and any other code shows the generic error.
					switch (val.getSign()) {
						case 1:
						case 2:
							resultText.setText(res);
							break;
						case 3:
							resultText.setText("已强制停止运算");
							break;
						default:
							resultText.setText("未知错误");
					}
				}
			});
		}
	}

	/**
	 * Busy flag: non-null from the start of a calculation until its result is posted or
	 * stopCalculation clears it; new calculations start only while it is null.
	 */
	public static volatile CalculationThread calcThread;

	public AppCompatEditText editText;
	private AppCompatTextView resultText;
	/**
	 * Result text color of successful calculation
	 */
	private int successColor;
	/**
	 * Result text color of failed calculation
	 */
	private int errorColor;

	private Toolbar toolbar;

	/**
	 * Covers the area from the top of the input to the bottom of the result with a colored overlay
	 * view that grows as a circle from the pressed view's center, then fades it out and removes
	 * it.
	 */
	private void animateClearReveal(View view, int color, Animator.AnimatorListener listener) {

		ViewGroupOverlay overlay = (ViewGroupOverlay) getWindow().getDecorView().getOverlay();
		Rect mainRect = new Rect();
		editText.getGlobalVisibleRect(mainRect);
		Rect resultRect = new Rect();
		resultText.getGlobalVisibleRect(resultRect);
		mainRect.bottom = resultRect.bottom;

		int[] location = new int[2];
		view.getLocationInWindow(location);
		int cx = view.getWidth() / 2;
		int cy = view.getHeight() / 2;
		cx += location[0];
		cy += location[1];

		View revCircle = new View(this);
		// Overlay children are never laid out, so the bounds are set by hand, and they must be set
		// before getWidth and getHeight are read below.
		revCircle.setTop(mainRect.top);
		revCircle.setBottom(mainRect.bottom);
		revCircle.setLeft(mainRect.left);
		revCircle.setRight(mainRect.right);

		revCircle.setBackgroundColor(color);
		overlay.add(revCircle);

		// The reveal center must be relative to revCircle itself, so its own left and top are
		// subtracted.
		cx -= revCircle.getLeft();
		cy -= revCircle.getTop();
		// Radius is the diagonal, so a circle from any point inside covers the whole rectangle;
		// 1080 by 600 gives about 1235.
		float radius = (float) Math.sqrt(revCircle.getWidth() * (double) revCircle.getWidth() +
				revCircle.getHeight() * (double) revCircle.getHeight());

		Animator anim = ViewAnimationUtils.createCircularReveal(revCircle, cx, cy, 0, radius);
		anim.setDuration(400L);
		anim.setInterpolator(new DecelerateInterpolator());
		// The caller's listener sits on the reveal, not the set, so it fires once the area is
		// fully covered, before the 150 ms fade.
		anim.addListener(listener);

		Animator alphaAnim = ObjectAnimator.ofFloat(revCircle, View.ALPHA, 0.0f);
		alphaAnim.setInterpolator(new AccelerateInterpolator());
		alphaAnim.setDuration(150L);

		AnimatorSet animSet = new AnimatorSet();
		animSet.play(anim).before(alphaAnim);
		animSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				overlay.remove(revCircle);
			}
		});
		animSet.start();
	}

	private void initInputViews() {

		editText = (AppCompatEditText) findViewById(R.id.editText);
		editText.addTextChangedListener(new AutoFitTextWatcher(editText, 54.0F, 28.0F, Gravity.BOTTOM));

		try {
			// Called through reflection to keep the soft keyboard from appearing on focus; if the
			// call fails, the exception is printed and the default behavior stays.
			Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
			setShowSoftInputOnFocus.setAccessible(true);
			setShowSoftInputOnFocus.invoke(editText, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		resultText = (AppCompatTextView) findViewById(R.id.text_result);
		resultText.setText("0");
		resultText.addTextChangedListener(new AutoFitTextWatcher(resultText, 54.0F, 16.0F, Gravity.BOTTOM));
		resultText.setMovementMethod(ScrollingMovementMethod.getInstance());

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty input resets the result to "0"; the color is reset only when no
				// calculation is pending.
				if(TextUtils.isEmpty(s)) {
					if(calcThread == null) {
						resultText.setTextColor(successColor);
					}
					resultText.setText("0");
				} else {
					// While busy, this edit starts no calculation of its own; the text is
					// calculated only after a later edit or evaluate, once the flag is clear.
					if(calcThread != null) {
						Snackbar snackbar = Snackbar.make(editText, "请等待当前运算完成", Snackbar.LENGTH_LONG);
						snackbar.setAction("停止运算", v -> MainActivity.stopCalculation());
						snackbar.show();
					} else {
						calcThread = new MainActivity.CalculationThread(s.toString());
						calcThread.start();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initPager() {

		ViewPager2 viewPager = (ViewPager2) findViewById(R.id.viewPager);
		viewPager.setAdapter(new MainPagerAdapter(this));
		viewPager.setOffscreenPageLimit(2);
		viewPager.setPageTransformer(new DepthPageTransformer());
		TabGroup tabGroup = (TabGroup) findViewById(R.id.tag_group);
		tabGroup.setViewPager(viewPager);
		tabGroup.addTab("计算");
		tabGroup.addTab("函数");
		tabGroup.addTab("常数");
	}

	/**
	 * Clearing the flag first lets the next edit start a thread at once; the stopped thread later
	 * finds calcThread != this and leaves the flag alone.
	 */
	public static void stopCalculation() {

		calcThread = null;
		Calculator.stop();
	}

	public void insertText(String text) {
		// Stopping first clears the busy flag, so the replace below starts a new calculation of
		// the edited text.
		stopCalculation();
		final int selectStart = editText.getSelectionStart();
		final int selectEnd = editText.getSelectionEnd();
		Editable et = editText.getText();
		editText.setSelection(selectEnd);
		if(et != null) {
			et.replace(selectStart, selectEnd, text);
		}
	}

	public void insertFunction(String name) {
		stopCalculation();
		FunctionDef func = FunctionDef.findByName(name);
		if(func == null) {
			return;
		}
		// Only the first entry of argCounts is used, and argCount arguments get argCount - 1
		// commas: name f with 3 gives "f(,,)", while 0 or 1 gives "f()".
		int argCount = func.argCounts[0];
		StringBuilder sb = new StringBuilder(name);
		sb.append('(');
		for(int i = 1; i < argCount; i++) {
			sb.append(',');
		}
		sb.append(')');
		final int selectStart = editText.getSelectionStart();
		final int selectEnd = editText.getSelectionEnd();
		Editable et = editText.getText();
		if(et != null) {
			et.replace(selectStart, selectEnd, sb.toString());
		}
		// Places the cursor just inside the opening parenthesis, at selectStart + name length + 1.
		editText.setSelection(selectStart + name.length() + 1);
	}

	public void handleKey(String key) {

		final int selectStart = editText.getSelectionStart();
		final int selectEnd = editText.getSelectionEnd();
		final Editable et = editText.getText();
		switch (key) {
			case "c":
				deleteChar();
				break;
			case "=":
				evaluate();
				break;
			// The middle-dot key falls through to insert a plain '.'.
			case "\u00b7":
				key = ".";
			default:
				// This branch does not stop a running calculation, so a key pressed while busy
				// brings up the wait snackbar.
				editText.setSelection(selectEnd);
				if(et != null) {
					et.replace(selectStart, selectEnd, key);
				}
				break;
		}
	}

	public String getInputText() {

		Editable et = editText.getText();
		return et == null ? null : et.toString();
	}

	public void deleteChar() {

		stopCalculation();
		final Editable oldText = editText.getEditableText();
		if(oldText == null) return;
		final int length = oldText.toString().length();
		if(length == 0) return;
		int selStart = editText.getSelectionStart();
		int selEnd = editText.getSelectionEnd();
		// With no selection, the character before the cursor is removed; with the cursor at 0 the
		// first character goes instead, so "12" becomes "2".
		if(selStart == selEnd) {
			if(selStart == 0) {
				if(oldText.length() > 0) {
					oldText.delete(0, 1);
				}
				return;
			}
			--selStart;
		}
		oldText.delete(selStart, selEnd);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.content);

		toolbar = (Toolbar) findViewById(R.id.toolbar_main);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");

		successColor = getResources().getColor(R.color.success);
		errorColor = getResources().getColor(R.color.error);

		OperatorSettings.loadSettings(this);
		initInputViews();
		initPager();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.toolbar_menu, menu);
		return true;
	}

	public void onLongClickClear(final View view) {
		// The running calculation is stopped before the reveal; input and result are reset only
		// once the reveal has covered them.
		stopCalculation();
		animateClearReveal(view, 0xFF536DFE, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				editText.setText("");
				resultText.setTextColor(successColor);
				resultText.setText("0");
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final Intent intent = new Intent(MainActivity.this, AboutActivity.class);
		String from;

		// Other items return true without starting anything; the "from" extra tells AboutActivity
		// which mode to show.
		switch (item.getItemId()) {
			case R.id.menu_about:
				from = "about";
				break;
			case R.id.menu_help:
				from = "help";
				break;
			default:
				return true;
		}

		intent.putExtra("from", from);
		startActivity(intent);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void evaluate() {

		if(calcThread != null) {
			Snackbar snackbar = Snackbar.make(editText, "请等待当前运算完成", Snackbar.LENGTH_LONG);
			snackbar.setAction("停止运算", v -> MainActivity.stopCalculation());
			snackbar.show();
		} else {
			final String input = getInputText();
			if(input != null && input.length() > 0) {
				calcThread = new MainActivity.CalculationThread(input);
				// Set before start, so a failed explicit "=" shows its message instead of a blank
				// result.
				calcThread.setShowErrors(true);
				calcThread.start();
			}
		}
	}
}
