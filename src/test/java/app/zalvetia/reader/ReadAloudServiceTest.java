/*
 * Drives ReadAloudService directly through Robolectric's ServiceController, without the activity.
 * Update intents set the texts and play state of the foreground notification, and control intents
 * are passed to the static listener. shown() reduces each resulting notification to
 * "title|text|second action" for comparison.
 */
package app.zalvetia.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudServiceTest {
    private ServiceController<ReadAloudService> service;
    private int startId;

    private String shown(Intent intent) {
        // Raises startId on each call, as the system gives a new start id to each start command.
        service.withIntent(intent).startCommand(0, ++startId);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "|" + n.actions[1].title;
    }

    @Test
    public void controlsForwardTheirActionAndUpdatesKeepOrClearTheTexts() {
        List<String> actions = new ArrayList<>();
        // The listener is set before the service is created, so every forwarded action is recorded
        // in the list.
        ReadAloudService.listener = actions::add;
        service = Robolectric.buildService(ReadAloudService.class).create();
        Intent update = new Intent(ReadAloudService.ACTION_UPDATE);
        assertEquals("El libro|Cap. 1|Pausa", shown(new Intent(update).putExtra("title", "El libro").putExtra("subtitle", "Cap. 1")));
        // A control intent is expected to leave the texts unchanged and to pass "next" to the
        // listener.
        assertEquals("El libro|Cap. 1|Pausa", shown(new Intent(ReadAloudService.ACTION_CONTROL).putExtra("action", "next")));
        assertEquals(Arrays.asList("next"), actions);
        // An update without a title keeps "El libro", but one without a subtitle clears the text,
        // and playing false changes the button to "Seguir".
        assertEquals("El libro||Seguir", shown(new Intent(update).putExtra("playing", false)));
    }
}
