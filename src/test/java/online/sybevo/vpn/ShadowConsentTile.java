package online.sybevo.vpn;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

/** Robolectric's tile shadow, plus the API 34 form of startActivityAndCollapse that it lacks. */
@Implements(TileService.class)
public class ShadowConsentTile extends ShadowTileService {
    static PendingIntent shown;

    @Implementation
    protected void startActivityAndCollapse(PendingIntent consent) {
        shown = consent;
    }
}
