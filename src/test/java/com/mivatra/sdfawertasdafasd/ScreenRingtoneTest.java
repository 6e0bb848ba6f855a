/*
 * Drives each audio screen's ringtone action from start to end under Robolectric. Storage is
 * mounted, the storage permission is denied and the write-settings app-op is errored before the
 * screen opens, so the context-menu choice has to go through a confirm dialog, the system
 * write-settings screen and a runtime permission request. Each grant is applied to the shadows
 * before its callback is delivered, so whatever the screen checks on return already reads as
 * granted. The test ends on the service intent the screen starts.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A track is set as ringtone from the context menu, through the write-settings screen and the
 * storage permission, as a user grants them.
 */
public class ScreenRingtoneTest extends ScreenTestBase {

	public ScreenRingtoneTest(String number) {
		super(number);
	}

	/**
	 * Sets the write-settings app-op for this app's uid and package as the shadow AppOpsManager
	 * reports it; MODE_ERRORED makes the screen see the permission as missing and MODE_ALLOWED as
	 * given.
	 */
	private void allowWriteSettings(int mode) {
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void setsATrackAsRingtoneThroughThePermissionRoundTrips() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		host.open();
		host.contextMenu(1, R.string.audio_context_menu_ringtone);

		// the screen asks first to be let change the system settings
		Dialog confirm = ShadowDialog.getLatestDialog();
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's handler starts the settings activity through the main looper, so the looper
		// is idled before the started intent is read.
		host.idle();
		Intent settings = host.nextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// the user allows it there
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// The result carries no grant of its own, so the app-op was switched to allowed just
		// above, before this result is delivered.
		shadowOf((Activity) host.screen).receiveResult(settings, Activity.RESULT_OK, null);

		// then for the storage permission
		int requestCode = shadowOf((Activity) host.screen).getLastRequestedPermission().requestCode;
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.screen.onRequestPermissionsResult(requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});

		// The -1 default on the type extra below makes a missing extra fail the check instead of
		// matching TYPE_RINGTONE.
		Intent set = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE,
				set.getIntExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", -1));
		AudioItem item = set.getParcelableExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM");
		// Index 1 is the row the context menu was opened on, so the parcelled item must carry that
		// row's title.
		assertEquals(host.titles().get(1), item.title);
	}
}
