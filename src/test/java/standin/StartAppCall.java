package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quanero.appcall.service.xSipService;
import com.quanero.appcall.xmpp.xXmppService;
import com.quanero.iconnect.MainActivity;
import com.quanero.iconnect.api.SipManager;
import com.quanero.iconnect.service.xAppMgr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test (surefire runs it only when it is named: -Dtest=StartAppCall).
 * Starts the stand-ins (gateway and XMPP server on 127.0.0.1), points the app at them with APP_GATE_HOST,
 * binds the SIP and XMPP services' actions as Android would, launches AppCall from its manifest (application
 * class and launcher activity) or iConnect's MainActivity,
 * follows the screens it opens, prints what each one shows and saves a PNG of it under target/screens/.
 * The PNG is drawn from the laid-out views (bounds, text, colours), as Robolectric's host draws no pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppCall {

	@Test
	public void appCall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		startStandIns();
		// The launcher intent resolves to the activity the manifest marks as launcher.
		run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), "appcall");
	}

	@Test
	public void iConnect() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		startStandIns();
		run(new Intent(app, MainActivity.class), "iconnect");
	}

	private void startStandIns() throws Exception {
		XmppServer xmpp = XmppServer.start();
		// The gateway is built around the XMPP server it works with.
		GatewayServer gate = new GatewayServer(xmpp);
		gate.start();
		xAppMgr.setStringValue("APP_GATE_HOST", "127.0.0.1:" + gate.getPort());
		// what Android does: the SIP and XMPP services' actions bind to the services the manifest declares
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(SipManager.INTENT_SIP_SERVICE).setPackage(app.getPackageName()),
				new ComponentName(app, xSipService.class), Robolectric.buildService(xSipService.class).create().get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.quanero.appcall.xmpp.xXmppService").setPackage(app.getPackageName()),
				new ComponentName(app, xXmppService.class), Robolectric.buildService(xXmppService.class).create().get().onBind(null));
		System.out.println("gateway stand-in on 127.0.0.1:" + gate.getPort() + ", XMPP server on 127.0.0.1:" + xmpp.getPort());
	}

	@SuppressWarnings("unchecked")
	private void run(Intent it, String name) throws Exception {
		// Ends after the fourth screen, or as soon as a screen starts nothing within its wait.
		for (int nScreen = 1; (it != null) && (nScreen <= 4); nScreen++) {
			// The class comes from the intent's component; the cast is unchecked because forName
			// returns a plain `Class<?>`.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, it).setup().get();
			// Cleared so the inner loop waits for an activity started by this screen, not a stale
			// intent.
			it = null;
			for (int i = 0; (i < 30) && (it == null); i++) {
				// idleFor moves the looper clock ahead 100 ms, running posted and delayed tasks
				// that fall due; 30 rounds make a 3 s wait.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				it = shadowOf(activity).getNextStartedActivity();
			}
			// For example, a second screen of class xTabActivity is saved as
			// target/screens/appcall-2-xTabActivity.png.
			show(activity, new File("target/screens/" + name + "-" + nScreen + "-" + cls.getSimpleName() + ".png"));
		}
	}

	private void show(Activity activity, File png) throws Exception {
		CharSequence title = activity.getTitle();
		// Sherlock activities keep their title in the support action bar.
		if (activity instanceof SherlockActivity) title = ((SherlockActivity) activity).getSupportActionBar().getTitle();
		if (activity instanceof SherlockFragmentActivity) title = ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle();
		System.out.println("== " + activity.getClass().getName() + " [" + title + "]");
		View root = activity.getWindow().getDecorView();
		// Math.max with 1 keeps a decor view of size zero, such as one never laid out, from making
		// BufferedImage throw, since it rejects zero widths and heights.
		BufferedImage image = new BufferedImage(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		View content = activity.findViewById(android.R.id.content);
		int[] xy = new int[2];
		// The content's top edge in the window marks where the bar above it ends; that strip is
		// filled dark grey.
		content.getLocationInWindow(xy);
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, image.getWidth(), xy[1]);
		g.setColor(Color.WHITE);
		// The title baseline sits mid-strip, but at least 12 px down, so it stays inside the image
		// when the strip is thin or absent.
		g.drawString(String.valueOf(title), 8, Math.max(xy[1] / 2 + 5, 12));
		draw(g, content, "");
		g.dispose();
		png.getParentFile().mkdirs();
		ImageIO.write(image, "png", png);
		System.out.println("   saved " + png.getPath());
	}

	private void draw(Graphics2D g, View v, String indent) {
		// Views that are invisible or gone are skipped along with all their children.
		if ((v == null) || (v.getVisibility() != View.VISIBLE)) return;
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		String text = describe(v);
		// Only plain colour backgrounds can be painted. The true flag keeps the colour's alpha, so
		// a translucent fill blends over what is already drawn.
		if (v.getBackground() instanceof ColorDrawable) {
			g.setColor(new Color(((ColorDrawable) v.getBackground()).getColor(), true));
			g.fillRect(xy[0], xy[1], v.getWidth(), v.getHeight());
		}
		if (text != null) {
			System.out.println(indent + v.getClass().getSimpleName() + idName(v) + ": " + text);
			g.setColor(Color.GRAY);
			// The outline is drawn 1 px inside the bounds so its right and bottom edges stay on
			// the view.
			g.drawRect(xy[0], xy[1], v.getWidth() - 1, v.getHeight() - 1);
			g.setColor(Color.BLACK);
			// Groups get only an outline. A leaf's text starts 4 px in, with its baseline at 16 px
			// or at the view's height minus 4, whichever is less.
			if (!(v instanceof ViewGroup)) g.drawString(text, xy[0] + 4, xy[1] + Math.min(v.getHeight() - 4, 16));
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) draw(g, group.getChildAt(i), indent + "  ");
		}
	}

	/**
	 * Order matters: CompoundButton and EditText are TextView subclasses, so they are tested
	 * before the plain TextView case. Null means the view has no text, and draw then neither
	 * prints nor outlines it.
	 */
	private String describe(View v) {
		// The chosen item is the spinner's child view, which draw prints one level deeper after
		// this label.
		if (v instanceof Spinner) return "(a list of " + ((Spinner) v).getCount() + " items; the chosen one:)";
		if (v instanceof CompoundButton) return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText();
		if (v instanceof EditText) return "[" + ((EditText) v).getText() + "] " + (((EditText) v).getHint() == null ? "" : ((EditText) v).getHint());
		if (v instanceof TextView) return ((TextView) v).getText() + (v.isEnabled() ? "" : " (disabled)");
		return null;
	}

	private String idName(View v) {
		try {
			// An id of 0 or below, including View.NO_ID, gets no name. Ids missing from the
			// resources make getResourceEntryName throw, and the catch turns that into an empty
			// name.
			return (v.getId() > 0) ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
