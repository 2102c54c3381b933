/*
 * Requests one runtime permission picked by the "permission" extra, using that extra as the
 * request code, then carries out the matching follow-up once the user answers and finishes.
 * onCreate only starts the request; onRequestPermissionsResult chooses by request code alone
 * whether to show a toast, place a call or send an SMS, reading the "phone" and "text" extras from
 * the same launching intent.
 */
package dyna.logix.bookmarkbubbles.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import dyna.logix.bookmarkbubbles.widgets.R;

public class GetPermission extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as 0, which falls to the BLUETOOTH_CONNECT branch.
            int perm = intent.getIntExtra("permission", 0);
            // The request code is the extra itself. 19711 asks for contacts read and write, 19713
            // for CALL_PHONE, 19714 for SEND_SMS, and any other code for BLUETOOTH_CONNECT.
            ActivityCompat.requestPermissions(GetPermission.this, (perm == 19711) ? new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS} : new String[]{perm == 19713 ? Manifest.permission.CALL_PHONE : perm == 19714 ? Manifest.permission.SEND_SMS : Manifest.permission.BLUETOOTH_CONNECT}, perm);
        } else finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, so for the contacts pair READ_CONTACTS decides; an
        // empty array, as on an interrupted request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // Any code other than the three listed requests BLUETOOTH_CONNECT, but only 19717
                // gets a confirmation toast.
                case 19717:
                    Toast.makeText(this, getString(R.string.btBubble) + ": " + getString(R.string.enabled), Toast.LENGTH_SHORT).show();
                    break;
                case 19711:
                    Toast.makeText(this, getString(R.string.try_again, 3),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 19713:
                    try {
                        // The extra is used as the full call URI, with no scheme added; a null
                        // extra skips the call.
                        String number = getIntent().getStringExtra("phone");
                        if (number != null) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(callIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 19714:
                    try {
                        String number = getIntent().getStringExtra("phone");
                        String text = getIntent().getStringExtra("text");
                        // Both extras are needed; if either is missing, nothing is sent and no
                        // toast appears.
                        if (number != null && text != null) {
                            final SmsManager smsManager = SmsManager.getDefault();
                            // The sent-status broadcast is marked immutable on API 23 and later,
                            // where that flag exists.
                            smsManager.sendTextMessage(number, null, text,
                                    PendingIntent.getBroadcast(this, 0, new Intent("android.telephony.SmsManager.STATUS_ON_ICC_SENT"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0), null);
                            Toast.makeText(this, R.string.message_sent, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // Any exception while sending shows the failure toast.
                        Toast.makeText(this, R.string.message_failed, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (requestCode == 19714)
            Toast.makeText(this, R.string.message_failed, Toast.LENGTH_LONG).show();

        // The activity finishes after every answer, granted or not.
        finish();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
