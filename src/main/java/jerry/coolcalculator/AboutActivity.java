/*
 * Builds the about and help screen: onCreate turns parts of two TextViews into clickable links,
 * and each link's click handler calls one of the intent helpers. The "from" extra decides whether
 * the full about layout is kept or the info text is hidden under a help title. sendFeedbackEmail
 * uses the Toast made in onCreate, so it only works after onCreate has run.
 */
package jerry.coolcalculator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity {

	/**
	 * Made once in onCreate and reused through setText, so repeated copies update one toast.
	 */
	private Toast toast;

	// 打开浏览器
	public void openUrl(String arg) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(arg));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void sendFeedbackEmail() {

		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The address goes to the clipboard before the chooser opens, so it can be pasted even if
		// the chosen app ignores EXTRA_EMAIL.
		cmb.setPrimaryClip(ClipData.newPlainText(null, "contact@mail.example"));

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
		send.putExtra(Intent.EXTRA_SUBJECT, "“函数计算器”建议反馈");
		send.putExtra(Intent.EXTRA_TEXT, "这里输入建议反馈");
		send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(send, "请选择要使用的邮件发送软件"));

		toast.setText("已复制邮箱地址到剪切板");
		toast.show();
	}

	public void openQqChat() {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// resolveActivity returns null when no installed app handles this custom scheme; that case
		// shows a toast instead of starting the intent.
		ComponentName resolveQq = intent.resolveActivity(getPackageManager());
		if(resolveQq == null) {
			Toast.makeText(this, "未安装QQ，联系失败！", Toast.LENGTH_SHORT).show();
		} else {

			// Any failure starting the resolved chat activity is only printed, and this screen
			// stays open.
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_about);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		final TextView contactView = (TextView) findViewById(R.id.tv_contact);
		final TextView updateView = (TextView) findViewById(R.id.tv_update);

		// LinkMovementMethod routes taps to the ClickableSpans appended below; without it the
		// spans would not react.
		contactView.setMovementMethod(LinkMovementMethod.getInstance());
		contactView.setLongClickable(false);
		updateView.setMovementMethod(LinkMovementMethod.getInstance());
		updateView.setLongClickable(false);

		SpannableString qqSpan = new SpannableString("1.QQ：点击发起聊天");
		// Offsets 5 to 11 cover the six characters after the full-width colon, so only that text
		// is tappable; they must change if the string does.
		qqSpan.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {

				openQqChat();
			}
		}, 5, 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		contactView.append(qqSpan);
		contactView.append("\n　　");

		SpannableString emailSpan = new SpannableString("2.邮件：contact@mail.example");
		// Offsets 5 to 25 cover the twenty-character address after the five-character label.
		emailSpan.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {

				sendFeedbackEmail();
			}
		}, 5, 25, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		contactView.append(emailSpan);
		contactView.append("\n　　");

		SpannableString wsSpan = new SpannableString("3.Github：https://github.com/exampleuser");
		// Offsets 9 to 39 cover the thirty-character URL after the nine-character label.
		wsSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				openUrl("https://github.com/exampleuser");
			}
		}, 9, 39, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		contactView.append(wsSpan);


		final SpannableString verSpan = new SpannableString("点击查看最新版");
		verSpan.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {

				openUrl("http://app.xiaomi.com/details?id=jerry.coolcalculator");
			}
		}, 0, verSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		updateView.append(verSpan);

		// "about" keeps the layout as inflated, "help" hides tv_info and retitles the bar, and a
		// missing or other value also leaves it unchanged.
		String from = getIntent().getStringExtra("from");
		if("about".equals(from)) ;
		else if("help".equals(from)) {

			TextView tvInfo = (TextView) findViewById(R.id.tv_info);
			tvInfo.setVisibility(View.GONE);
			actionBar.setTitle("帮助");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int id = item.getItemId();
		// The up arrow enabled in onCreate just finishes this activity.
		if(id == android.R.id.home) {

			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
