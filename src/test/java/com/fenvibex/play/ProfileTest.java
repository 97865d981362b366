package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.fenvibex.stub.Account;
import com.fenvibex.stub.Accounts;
import com.fenvibex.stub.StandIn;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Own profile edited with an image, saved and read back; another player's profile viewed. */
public class ProfileTest extends AppTest {

	private static byte[] png(int rgb) throws Exception {
		// The picture is one solid colour, so the centre pixel stays that colour however the app
		// scales or crops it.
		BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 200, 150);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The colour at the centre of the picture an image view shows. */
	private String centreColour(String imageView) {
		ImageView view = (ImageView) app.find(imageView);
		assertTrue(imageView + " shows no picture of its own", view.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// getPixel returns ARGB, so an opaque 0xC62828 comes out as "ffc62828".
		return Integer.toHexString(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}

	private void openOwnProfile() {
		app.tap("btnProfile");
		app.waitForActivity(ProfileActivity.class, 5);
		// The profile loads from the server behind a dialog, so the form is used only after that
		// dialog closes.
		app.waitUntil("the profile", 10, () -> app.dialog() == null);
	}

	@Test
	public void ownProfileWithImageIsSavedAndReadBack() throws Exception {
		String name = registerNewUser();
		openOwnProfile();
		File picture = File.createTempFile("picture", ".png");
		picture.deleteOnExit();
		Files.write(picture.toPath(), png(0xC62828));
		app.tapText("Browse");
		// The picker is the last intent the app tried to start outside itself. Answering it with
		// RESULT_OK and the file's URI gives the app what a gallery pick would return.
		Intent pick = app.outsideIntents.get(app.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		app.answerOutside(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		app.type("etFirstNameProfile", "Ann");
		app.type("etLastNameProfile", "Lee");
		app.type("etDescriptionProfile", "Likes rivers");
		assertEquals("128", app.text("tvCounterProfile"));
		app.type("etContactProfile", "ann@example.com");
		// Ticking Female clears Male. The server stores gender 2 for female, as both tests show.
		app.tap("chkFemale");
		assertFalse(((CheckBox) app.find("chkMale")).isChecked());
		app.tap("btnSubmitProfile");
		app.waitForText("Changes saved successfully.", 10);
		Account account = Accounts.byName(name);
		assertEquals("Ann", account.firstName);
		assertEquals("Lee", account.lastName);
		assertEquals("Likes rivers", account.description);
		assertEquals("ann@example.com", account.contact);
		assertEquals(2, account.gender);
		assertFalse(account.image.isEmpty());
		app.tap("btnConfirmDialog");
		app.waitForActivity(StartActivity.class, 5);

		// The fields and the centre colour must survive the restart, which proves the image was
		// uploaded and downloaded again.
		restartApp(); // read back from the server, not from this run's memory
		app.waitForText("Welcome " + name, 10);
		app.tap("btnConfirmDialog");
		openOwnProfile();
		assertEquals("Ann", app.text("etFirstNameProfile"));
		assertEquals("Lee", app.text("etLastNameProfile"));
		assertEquals("Likes rivers", app.text("etDescriptionProfile"));
		assertEquals("ann@example.com", app.text("etContactProfile"));
		assertTrue(((CheckBox) app.find("chkFemale")).isChecked());
		assertFalse(((CheckBox) app.find("chkMale")).isChecked());
		assertEquals("ffc62828", centreColour("imgProfile1"));
	}

	@Test
	public void anotherPlayersProfileIsShown() throws Exception {
		String me = registerNewUser();
		try (RawPlayer other = new RawPlayer(StandIn.NET + ".2").register(uniqueName("o"))) {
			// The image travels base64-encoded in an attribute, alongside the text fields, under
			// the other player's id.
			other.send("set", "jabber:iq:playerprofile", "<profile PId=\"" + other.id + "\" image=\""
					+ Base64.getEncoder().encodeToString(png(0x1565C0)) + "\" fname=\"Bo\" lname=\"Ray\""
					+ " contact=\"bo@example.com\" desc=\"Plays at night\" gender=\"2\" points=\"0\" gstars=\"0\""
					+ " sstars=\"0\" bstars=\"0\"></profile>");
			// The profile is known to be stored before the friend link is added and the view is
			// opened.
			other.await("jabber:iq:playerprofile");
			other.send("set", "jabber:iq:addfriend", "<friends><friend pId=\"" + Accounts.byName(me).id
					+ "\" fId=\"" + other.id + "\"></friend></friends>");
			app.waitUntil("the past player at the server", 10, () -> Accounts.byName(me).friends.size() == 1);

			app.tapText("Friends");
			app.waitForText("Past Players", 10);
			// The app's player has exactly one past player, so it is row 0.
			app.item("lstFriends", 0);
			app.tap("btnProfile");
			app.waitForActivity(ProfileViewActivity.class, 5);
			app.waitForText("Profile - " + other.name, 10);
			assertEquals(other.name, app.text("lblScreenName"));
			assertEquals("Bo", app.text("lblFirstNameProfile"));
			assertEquals("Ray", app.text("lblLastNameProfile"));
			assertEquals("bo@example.com", app.text("lblContact"));
			assertEquals("Plays at night", app.text("lblProfileDesc"));
			assertEquals("Gender: Female", app.text("lblGender"));
			assertEquals("ff1565c0", centreColour("imgP"));
			app.tapText("OK");
			app.waitForActivity(StartActivity.class, 5);
		}
	}
}
