/*
 * Exercises small runtime pieces one at a time under Robolectric. A deferred failure throws, logs,
 * returns null or throws a branch error, by mode. Compare-and-set acts on a pending future's
 * value, waiters and listeners. A sequence hands out its iterator once, even under a two-thread
 * race. Window metrics are equal by value, the platform support is picked by SDK level, and each
 * thread holds its own Random.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Insets;
import android.view.WindowInsets;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void deferredFailureActsByMode() {
        // Taken here so element 0 is this test method; a mode 0 failure must carry exactly the
        // frames below it, with none from resolve or this method.
        StackTraceElement[] here = new Throwable().getStackTrace();
        DeferredFailure strict = new DeferredFailure("v", "T", null, 0);
        StrictModeViolation thrown = assertThrows(StrictModeViolation.class, strict::resolve);
        assertEquals("T value: v", thrown.getMessage());
        assertArrayEquals(Arrays.copyOfRange(here, 1, here.length), thrown.getStackTrace());
        // Mode 1 must both return null and write the same message as the first log entry under tag
        // rf.
        assertNull(new DeferredFailure("v", "T", null, 1).resolve());
        assertEquals("T value: v", ShadowLog.getLogsForTag("rf").get(0).msg);
        assertNull(new DeferredFailure("v", "T", null, 2).resolve());
        assertThrows(UnmatchedBranchException.class, new DeferredFailure("v", "T", null, 3)::resolve);
        // withContext on this failure returns the same object, not a copy carrying the extra
        // context.
        assertSame(strict, strict.withContext("more", null));
    }

    @Test
    public void casChangesFieldOnlyWhenExpectedIsThere() {
        FieldCasUpdater cas = new FieldCasUpdater();
        PendingFuture future = new PendingFuture();
        // A fresh future holds null, so a wrong expectation leaves it unchanged and only an
        // expected null lets v in.
        assertFalse(cas.casValue(future, "other", "v"));
        assertTrue(cas.casValue(future, null, "v"));
        assertEquals("v", future.value);
        WaiterNode waiter = new WaiterNode();
        assertFalse(cas.casWaiters(future, new WaiterNode(), waiter));
        assertTrue(cas.casWaiters(future, null, waiter));
        assertSame(waiter, future.waiters);
        // casListeners takes only the expected node; on success it installs
        // ListenerNode.TOMBSTONE, not a value from the caller.
        assertFalse(cas.casListeners(future, new ListenerNode()));
        assertNull(future.listeners);
        assertTrue(cas.casListeners(future, null));
        assertSame(ListenerNode.TOMBSTONE, future.listeners);
    }

    @Test
    public void sequenceIsConsumedOnlyOnce() throws Exception {
        SingleUseSequence once = new SingleUseSequence(() -> List.of(1, 2).iterator());
        List<Object> walked = new ArrayList<>();
        once.iterator().forEachRemaining(walked::add);
        assertEquals(List.of(1, 2), walked);
        assertEquals("This sequence can be consumed only once.", assertThrows(IllegalStateException.class, once::iterator).getMessage());
        // Twenty rounds of two threads released together by the barrier; assertNotEquals on two
        // booleans needs one true and one false, so exactly one caller must win each round.
        for (int round = 0; round < 20; round++) {
            SingleUseSequence raced = new SingleUseSequence(() -> List.of().iterator());
            CyclicBarrier start = new CyclicBarrier(2);
            Callable<Boolean> take = () -> {
                start.await();
                try {
                    return raced.iterator() != null;
                } catch (IllegalStateException refused) {
                    return false;
                }
            };
            FutureTask<Boolean> a = new FutureTask<>(take), b = new FutureTask<>(take);
            new Thread(a).start();
            new Thread(b).start();
            assertNotEquals(a.get(), b.get());
        }
    }

    @Test
    public void windowMetricsEqualByBoundsAndInsets() {
        WindowMetricsData metrics = new WindowMetricsData(new BoundsRect(0, 0, 10, 20), insets(1));
        WindowMetricsData same = new WindowMetricsData(new BoundsRect(0, 0, 10, 20), insets(1));
        assertEquals(metrics, same);
        assertEquals(metrics.hashCode(), same.hashCode());
        assertNotEquals(metrics, new WindowMetricsData(new BoundsRect(0, 0, 10, 21), insets(1)));
        // A snapshot wrapping null differs from one with a top inset of 1, so the insets count
        // toward equality, not only the bounds.
        assertNotEquals(metrics, new WindowMetricsData(new BoundsRect(0, 0, 10, 20), new InsetsSnapshot(null)));
        assertFalse(metrics.equals(null));
        assertFalse(metrics.equals("metrics"));
        // The text has a space after the opening parenthesis and names the insets field
        // windowInsetsCompat.
        assertEquals("WindowMetrics( bounds=" + metrics.bounds + ", windowInsetsCompat=" + metrics.windowInsets + ")", metrics.toString());
    }

    @Test
    public void platformIsLegacyOnlyBelowSdk34() throws Exception {
        // In the test's own class loader, Platform.INSTANCE is the default support.
        assertTrue(Platform.INSTANCE instanceof DefaultPlatformSupport);
        assertEquals("LegacyPlatformSupport", platformFor(33));
        assertEquals("DefaultPlatformSupport", platformFor(34));
        // A null level falls back to the default support, not the legacy one.
        assertEquals("DefaultPlatformSupport", platformFor(null));
    }

    @Test
    public void randomHolderGivesEachThreadItsOwnRandom() throws Exception {
        // Each thread gets one Random that it keeps for later calls, and a second thread gets a
        // different instance.
        RandomHolder holder = new RandomHolder();
        Object mine = holder.get();
        assertTrue(mine instanceof Random);
        assertSame(mine, holder.get());
        Object[] theirs = new Object[2];
        Thread other = new Thread(() -> {
            theirs[0] = holder.get();
            theirs[1] = holder.get();
        });
        other.start();
        other.join();
        assertSame(theirs[0], theirs[1]);
        assertNotSame(mine, theirs[0]);
    }

    /**
     * Only the top system window inset varies, so two calls with the same value give equal
     * snapshots.
     */
    private static InsetsSnapshot insets(int top) {
        return new InsetsSnapshot(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, top, 0, 0)).build());
    }

    // Fresh loader without android classes, so BuildInfo and Platform initialise anew.
    private static String platformFor(Integer level) throws Exception {
        URL classes = new File("target/classes").toURI().toURL();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            // sdkLevel is set after BuildInfo initialises but before Platform is first loaded in
            // this loader, so Platform's INSTANCE reflects the chosen level.
            Class.forName("unnamed.BuildInfo", true, loader).getField("sdkLevel").set(null, level);
            // Compared by simple name because classes from this loader are distinct from the
            // test's own, so instanceof would fail.
            return Class.forName("unnamed.Platform", true, loader).getField("INSTANCE").get(null).getClass().getSimpleName();
        }
    }
}
