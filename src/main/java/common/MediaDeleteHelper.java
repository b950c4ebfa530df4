package common;

import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ralrodor.ring.tone.maker.creator.media.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the app's MediaStore rows (Media.name holds the content Uri) and their files. A null
 * result means the work is done; an IntentSender means the system must ask the user first.
 */
public final class MediaDeleteHelper {
    private MediaDeleteHelper() {
    }

    public static IntentSender delete(Context context, Media media) {
        Uri uri = Uri.parse(media.name);
        String path = EditFileHelper.getPath(context, uri);
        try {
            context.getContentResolver().delete(uri, null, null);
        } catch (SecurityException e) {
            // A row the app does not own (API 29+): the system asks the user.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                return ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
            }
            throw e;
        }
        if (path != null) {
            new File(path).delete();
        }
        return null;
    }

    /** API 30+: one system request that deletes every item once the user allows it. */
    public static IntentSender deleteAll(Context context, List items) {
        List<Uri> uris = new ArrayList<>();
        for (Object item : items) {
            uris.add(Uri.parse(((Media) item).name));
        }
        return MediaStore.createDeleteRequest(context.getContentResolver(), uris).getIntentSender();
    }
}
