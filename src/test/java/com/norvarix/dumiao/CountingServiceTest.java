package com.norvarix.dumiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CountingServiceTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host(RuntimeEnvironment.getApplication());
        host.send(new Intent(CountingService.ACTION_INIT));
        host.completeLoads();
    }

    private void start(int from, int to, boolean hasEnd, float intervalSec) {
        host.send(new Intent(CountingService.ACTION_START).putExtra("from", from).putExtra("to", to)
                .putExtra("hasEnd", hasEnd).putExtra("intervalSec", intervalSec).putExtra("voice", 1));
    }

    @Test
    public void countsUpToTheEndWithWholeNumberClipsThenChimes() {
        start(3, 5, true, 1f);
        host.run(2000);
        assertEquals(Arrays.asList(3, 4, 5), host.ticks());
        assertTrue(host.pool().wasResourcePlayed(R.raw.full1_3));
        assertTrue(host.pool().wasResourcePlayed(R.raw.full1_4));
        assertTrue(host.pool().wasResourcePlayed(R.raw.full1_5));
        assertFalse(host.pool().wasResourcePlayed(R.raw.full1_6));
        host.run(2000);
        assertTrue(host.pool().wasResourcePlayed(R.raw.finish_chime));
        assertEquals("finish", host.last().getStringExtra("event"));
        assertEquals(CountingService.STATE_FINISHED, host.state());
        assertEquals(5, host.value());
    }

    @Test
    public void aSegmentStartedRightAfterTheEndIsNotCleanedUpByTheOldOne() {
        start(3, 3, true, 1f);
        host.run(100);
        start(1, 0, false, 1f);
        host.run(3000);
        assertEquals(CountingService.STATE_RUNNING, host.state());
        assertFalse(host.states.stream().anyMatch(i -> "finish".equals(i.getStringExtra("event"))));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void countsDownWhenTheEndIsBelowTheStart() {
        start(10, 8, true, 1f);
        host.run(5000);
        assertEquals(Arrays.asList(10, 9, 8), host.ticks());
        assertEquals(CountingService.STATE_FINISHED, host.state());
    }

    @Test
    public void openEndedCountKeepsGoing() {
        start(5, 0, false, 1f);
        host.run(10000);
        assertEquals(15, host.value());
        assertEquals(CountingService.STATE_RUNNING, host.state());
    }

    @Test
    public void pauseHoldsTheValueAndResumeReadsTheNextOne() {
        start(1, 0, false, 1f);
        host.run(1000);
        host.send(new Intent(CountingService.ACTION_PAUSE));
        host.run(5000);
        assertEquals(CountingService.STATE_PAUSED, host.state());
        assertEquals(2, host.value());
        host.send(new Intent(CountingService.ACTION_RESUME));
        assertEquals(CountingService.STATE_RUNNING, host.state());
        assertEquals(Arrays.asList(1, 2, 3), host.ticks());
    }

    @Test
    public void stopReturnsToIdleAndReadsNoMore() {
        start(1, 0, false, 1f);
        host.send(new Intent(CountingService.ACTION_STOP));
        host.run(3000);
        assertEquals(CountingService.STATE_IDLE, host.state());
        assertEquals(Arrays.asList(1), host.ticks());
    }

    @Test
    public void updateOfIntervalIsUsedFromTheNextTick() {
        start(1, 0, false, 1f);
        host.send(new Intent(CountingService.ACTION_UPDATE).putExtra("intervalSec", 3f));
        host.run(3900);
        assertEquals(Arrays.asList(1, 2), host.ticks());
        host.run(100);
        assertEquals(Arrays.asList(1, 2, 3), host.ticks());
    }

    @Test
    public void updateOfModeAddsTheSuffixOnTheNextTick() {
        start(1, 0, false, 1f);
        host.send(new Intent(CountingService.ACTION_UPDATE).putExtra("mode", 1));
        host.run(1000);
        assertFalse(host.pool().wasResourcePlayed(R.raw.f_miao));
        host.run(1000);
        assertTrue(host.pool().wasResourcePlayed(R.raw.f_miao));
    }

    @Test
    public void intervalBelowHalfASecondIsTakenAsHalfASecond() {
        start(1, 0, false, 0.2f);
        host.run(450);
        assertEquals(Arrays.asList(1), host.ticks());
        host.run(50);
        assertEquals(Arrays.asList(1, 2), host.ticks());
    }
}
