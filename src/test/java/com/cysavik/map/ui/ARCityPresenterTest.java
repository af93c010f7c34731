package com.cysavik.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.map.domain.PinSaver;
import com.cysavik.map.domain.ReverseGeocoder;
import com.cysavik.map.domain.RouteLoader;
import com.cysavik.database2.PinModelBase;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class ARCityPresenterTest {

    /** The map page's calls, in order: method name then first argument. */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

    private ARCityPresenter presenter() {
        ApiService api = ApiService.getInstance();
        ARCityPresenter presenter = new ARCityPresenter(new PinSaver(Schedulers.trampoline(), Schedulers.trampoline(), api),
                new ReverseGeocoder(RuntimeEnvironment.getApplication(), Schedulers.trampoline(), Schedulers.trampoline()),
                new RouteLoader(Schedulers.trampoline(), Schedulers.trampoline(), api));
        presenter.attachView((CityTourView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CityTourView.class},
                (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
                    return null;
                }));
        return presenter;
    }

    @Test
    public void pinsInBoundsComeFromServerToTheMap() throws Exception {
        String token = TestServer.get().signInByPhone("+15550004001");
        TinyDbWrap.getInstance().setAuthToken(token);
        long inside = TestServer.get().addPin(50.05, 30.05, "Inside", "ar_museum_gamble");
        TestServer.get().addPin(50.2, 30.05, "Outside", "ar_museum_gamble");
        presenter().loadPinsInBounds(50.0, 30.0, 50.1, 30.1);
        Object[] call = calls.poll(20, TimeUnit.SECONDS);
        assertEquals("showPins", call[0]);
        List<?> shown = (List<?>) call[1];
        assertEquals(1, shown.size());
        assertEquals(Long.valueOf(inside), ((PinModelBase) shown.get(0)).getId());
    }

    @Test
    public void cacheKeepsAThousandPinsAndTakesEvictedOnesOffTheMap() {
        ARCityPresenter presenter = presenter();
        for (long id = 1; id <= 1001; id++) presenter.cachePin(new PinModelBase(id));
        assertEquals(1000, presenter.getCachedPins().size());
        assertFalse(presenter.isPinCached(new PinModelBase(1L)));
        assertTrue(presenter.isPinCached(new PinModelBase(1001L)));
        Object[] call = calls.poll();
        assertEquals("removePin", call[0]);
        assertEquals(Long.valueOf(1L), ((PinModelBase) call[1]).getId());
    }
}
