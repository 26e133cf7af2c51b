/*
 * Drives the add-charger page of UserActivity through Robolectric. setUp gives the network
 * provider a last-known fix, prepares location and login through Jobs, opens the activity on tab 2
 * and waits for pending work. Tests fill the page's fields, spinners and checkboxes, answer camera
 * and gallery requests with JPEG files, and submit. Each then waits through Jobs.until for the
 * toast the submission ends with, and a success is checked by reading the new charger back with
 * PlaceFetcher.fetchInfo. Other cases cover missing input, an unknown address, a rotation, and a
 * picture folder that cannot be created.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.ChInfo;
import com.vg.tipcharge.io.PlaceFetcher;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The add-charger page of the user screen, against the app server and geocoder stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AddChargerTest {
	private ActivityController<UserActivity> screen;
	private UserActivity activity;
	private View page;

	@Before
	public void setUp() {
		Jobs.fresh();
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The fix carries the current time, so it counts as recent and the address lookup can use
		// it without waiting for updates.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(55.6798);
		fix.setLongitude(12.5851);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Jobs.locationService();
		Jobs.loggedIn("anna", "anna123");
		screen = Robolectric.buildActivity(UserActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UserActivity.class).putExtra("starting_tab", 2)).setup();
		activity = screen.get();
		// Work started while the activity came up must finish before the page is looked up.
		Jobs.idle();
		page = activity.findViewById(R.id.addChargerScroll);
	}

	private EditText field(int id) {
		return (EditText) page.findViewById(id);
	}

	/**
	 * Clears recorded toasts first, so an earlier toast with the same text can't end the wait.
	 * Then it clicks submit and waits until that exact text is the latest toast.
	 */
	private void submitAndWaitFor(String toast) throws Exception {
		ShadowToast.reset();
		page.findViewById(R.id.submitButton).performClick();
		Jobs.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Answers the camera or gallery request the page just made. */
	private void answer(Intent data) {
		// Takes the request off the queue, so each answer uses up one request.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
		Jobs.idle();
	}

	private static void writePicture(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 40 by 30 bitmap saved as JPEG at quality 90 gives a real image file for the page
			// to load.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void addsAChargerAtTheCurrentLocationWithACameraPhoto() throws Exception {
		// getAddress fills the address fields from the last known fix, and the toast names the
		// network provider it came from.
		page.findViewById(R.id.getAddress).performClick();
		Jobs.until(() -> field(R.id.addressValue).length() > 0);
		assertEquals("Nyhavn 1", field(R.id.addressValue).getText().toString());
		assertEquals("København K", field(R.id.cityValue).getText().toString());
		assertEquals("1051", field(R.id.zipCodeValue).getText().toString());
		assertEquals("Denmark", ((Spinner) page.findViewById(R.id.countrySelector)).getSelectedItem());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("network"));

		page.findViewById(R.id.takeImageButton).performClick();
		// peek leaves the request queued, so answer can still take it.
		Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to the EXTRA_OUTPUT file, so the picture is put there and the result
		// comes back with no data.
		writePicture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		answer(null);
		assertEquals(View.VISIBLE, page.findViewById(R.id.clearImgButton).getVisibility());

		field(R.id.nameValue).setText("Harbour charger");
		page.findViewById(R.id.checkBoxFastCh).performClick();
		submitAndWaitFor("Thank you! The charger is added.");
		// After a successful add, the name field and the picture are cleared for the next entry.
		assertEquals("", field(R.id.nameValue).getText().toString());
		assertEquals(View.GONE, page.findViewById(R.id.clearImgButton).getVisibility());
		// The added charger is read back as id 2003 with type 2.
		ChInfo added = PlaceFetcher.fetchInfo(2, 2003);
		assertEquals("Harbour charger", added.name);
		// The address line comes back split into street and house number.
		assertEquals("Nyhavn", added.street);
		assertEquals("1", added.house);
		// Ticking only the fast-charge box gives a single plug of mode 4.
		assertEquals(4, added.plugs.get(0).mode);
		assertFalse(added.image.isEmpty());
	}

	@Test
	public void addsATypedAddressWithPlugsPaymentsAndAGalleryPhotoOnce() throws Exception {
		// Opening the features section hides the fast-charge box.
		page.findViewById(R.id.featuresToggler).performClick();
		Jobs.idle();
		assertEquals(View.GONE, page.findViewById(R.id.checkBoxFastCh).getVisibility());
		((Spinner) page.findViewById(R.id.plugModeSpinner)).setSelection(2);
		((Spinner) page.findViewById(R.id.plugVoltSpinner)).setSelection(1);
		((Spinner) page.findViewById(R.id.plugAmpSpinner)).setSelection(2);
		// Spinner positions 2, 1 and 2 become mode 3, 400 V and 32 A once the plug is added.
		page.findViewById(R.id.addPlugButton).performClick();
		page.findViewById(R.id.checkBoxCreditcard).performClick();
		// With the owner box ticked, the owner is read back as the logged-in user.
		page.findViewById(R.id.checkBoxOwner).performClick();

		File picture = new File(activity.getCacheDir(), "picked.jpg");
		writePicture(picture);
		page.findViewById(R.id.galleryButton).performClick();
		answer(new Intent().setData(Uri.fromFile(picture)));
		assertNotNull(((ImageView) page.findViewById(R.id.chargerImageView)).getDrawable());
		assertEquals(View.VISIBLE, page.findViewById(R.id.clearImgButton).getVisibility());

		field(R.id.nameValue).setText("Quay post");
		field(R.id.addressValue).setText("Nyhavn 1");
		field(R.id.cityValue).setText("København K");
		((Spinner) page.findViewById(R.id.countrySelector)).setSelection(0);
		submitAndWaitFor("Thank you! The charger is added.");
		ChInfo added = PlaceFetcher.fetchInfo(2, 2003);
		assertEquals(1, added.plugs.size());
		assertEquals(3, added.plugs.get(0).mode);
		assertEquals(400, added.plugs.get(0).voltage);
		assertEquals(32, added.plugs.get(0).amperage);
		assertTrue(added.acceptsCard && !added.acceptsSms);
		assertEquals("Anna", added.owners.get(0).firstName);
		assertFalse(added.image.isEmpty());

		// The same name, address and city submitted again are refused as a charger already added.
		field(R.id.nameValue).setText("Quay post");
		field(R.id.addressValue).setText("Nyhavn 1");
		field(R.id.cityValue).setText("København K");
		submitAndWaitFor("This charger is already added");
	}

	@Test
	public void missingFieldsAndAnUnknownAddressAreReported() throws Exception {
		// With every field empty, the toast appears at once, with no background work to wait for.
		page.findViewById(R.id.submitButton).performClick();
		assertEquals("Fill in the name, address and city", ShadowToast.getTextOfLatestToast());
		// The right-hand compound drawable (index 2) marks each missing field, and focus moves to
		// the name.
		assertNotNull(field(R.id.nameValue).getCompoundDrawables()[2]);
		assertNotNull(field(R.id.cityValue).getCompoundDrawables()[2]);
		assertTrue(field(R.id.nameValue).isFocused());

		field(R.id.nameValue).setText("Nowhere post");
		field(R.id.addressValue).setText("Nowhere Road 5");
		field(R.id.cityValue).setText("Atlantis");
		// Focus is put on the name so the test can see it move to the address when the address is
		// not found.
		field(R.id.nameValue).requestFocus();
		submitAndWaitFor("The address could not be found");
		assertTrue(field(R.id.addressValue).isFocused());
	}

	@Test
	public void anAddedChargerAndAFoundAddressAreNotHandledAgainAfterARotation() throws Exception {
		page.findViewById(R.id.getAddress).performClick();
		Jobs.until(() -> field(R.id.addressValue).length() > 0);
		field(R.id.nameValue).setText("Quay post");
		submitAndWaitFor("Thank you! The charger is added.");
		field(R.id.nameValue).setText("Next post");
		ShadowToast.reset();
		// After recreation, the typed name stays, but the finished add and address lookup are not
		// replayed: the address stays empty and no toast is shown.
		screen.recreate();
		Jobs.idle();
		// The old activity and page are stale after recreate, so both are fetched again.
		activity = screen.get();
		page = activity.findViewById(R.id.addChargerScroll);
		assertEquals("Next post", field(R.id.nameValue).getText().toString());
		assertEquals("", field(R.id.addressValue).getText().toString());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aPictureFolderThatCannotBeMadeIsReported() throws Exception {
		File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// A plain file put where the pictures folder should be makes creating the photo file fail
		// when the camera button is pressed.
		pictures.delete();
		pictures.createNewFile();
		page.findViewById(R.id.takeImageButton).performClick();
		assertEquals("The camera failed", ShadowToast.getTextOfLatestToast());
	}
}
