/*
 * Checks the Monitor singleton: trace ids that grow by one, polling traces after a given id from a
 * ring of 2000, updates by a set of ids, the telemetry source list, and publishing an ended
 * application-state trace to a publisher registered with PublisherRegistry. Monitor is shared
 * across tests, so the assertions compare against ids and counts that are already there.
 */
package com.dalvelia.ihe.service.monitor;

import static org.junit.Assert.*;

import com.dalvelia.tlog.Blob;
import com.dalvelia.tlog.BlobException;
import com.dalvelia.tlog.IPublisherConfig;
import com.dalvelia.tlog.PublisherRegistry;
import com.dalvelia.tlog.publisher.IPublisherHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MonitorTest {

	static long id(Trace t) {
		return t.asJson().getLong("id");
	}

	@Test
	public void keepPollAndUpdateTraces() {
		Monitor m = Monitor.getInstance();
		// register takes a trace made outside Monitor, here with beg 5, and gives it the id after
		// a's.
		Trace a = m.create(), b = m.register(new Trace(5));
		assertEquals(id(a) + 1, id(b));
		JSONArray after = m.pollTraces(id(a));
		assertEquals(1, after.length());
		assertEquals(5, after.getJSONObject(0).getLong("beg"));
		// -1 returns the latest traces, capped at the ring size of 2000, with the newest last.
		JSONArray latest = m.pollTraces(-1);
		assertEquals(Math.min(id(b) + 1, 2000), latest.length());
		assertEquals(id(b), latest.getJSONObject(latest.length() - 1).getLong("id"));
		// Polling from the newest id returns nothing.
		assertEquals(0, m.pollTraces(id(b)).length());

		a.setStudy("1.2.3");
		JSONObject upd = m.updateTraces(new HashSet<Long>(Arrays.asList(id(a), id(b))));
		// updateTraces returns each requested trace keyed by its id as a string, including the
		// study set after the trace was created.
		assertEquals("1.2.3", upd.getJSONObject("" + id(a)).getString("sty"));
		assertEquals(2, upd.length());

		// a consumer more than a ring behind gets the newest traces, in id order
		Trace last = null;
		// 2100 new traces overrun the 2000-slot ring, so polling from b returns ids last-1999
		// through last.
		for (int i = 0; i < 2100; i++)
			last = m.create();
		JSONArray behind = m.pollTraces(id(b));
		assertEquals(2000, behind.length());
		for (int i = 0; i < behind.length(); i++)
			assertEquals(id(last) - 1999 + i, behind.getJSONObject(i).getLong("id"));
	}

	static ITelemetrySource source(final double value) {
		return new ITelemetrySource() {
			public double getValue() { return value; }
			public JSONObject getExtendedInfo() { return new JSONObject(); }
		};
	}

	@Test
	public void telemetrySources() {
		Monitor m = Monitor.getInstance();
		int n = m.getTelemetrySources().size();
		m.registerTelemetrySource("t1", source(1));
		m.registerTelemetrySource("t2", source(2));
		// Registering t1 again replaces its source in place: the count grows by two, t1 keeps its
		// position, and it now returns 3.
		m.registerTelemetrySource("t1", source(3));
		assertEquals(n + 2, m.getTelemetrySources().size());
		assertEquals("t1", m.getTelemetrySources().get(n).key);
		assertEquals(3, m.getTelemetrySources().get(n).src.getValue(), 0);
		m.unregisterTelemetrySource("t1");
		// Unregistering an unknown key changes nothing.
		m.unregisterTelemetrySource("none");
		assertEquals(n + 1, m.getTelemetrySources().size());
		assertEquals("t2", m.getTelemetrySources().get(n).key);
		m.unregisterTelemetrySource("t2");
	}

	@Test
	public void applicationStateIsPublished() {
		final List<JSONObject> metas = Collections.synchronizedList(new ArrayList<JSONObject>());
		final List<Blob> blobs = new ArrayList<Blob>();
		PublisherRegistry reg = PublisherRegistry.getInstance();
		// The "test" publisher collects every published metadata object and blob into the two
		// lists.
		reg.setConstrs(Collections.singletonMap("test", (cfg, task) -> new IPublisherHandler() {
			public void publish(JSONObject meta, List<Blob> data, boolean convert) { metas.add(meta); blobs.addAll(data); }
			public void close() {}
		}));
		reg.applyConfig(new IPublisherConfig() {
			public JSONArray getPublishers() { return new JSONArray("[{'type': 'test'}]"); }
			public int getQueueCapacity() { return 10; }
		});
		try {
			Trace t = TraceUtils.beginApplicationState("Actor", "CAT");
			// Polling returns the same JSONObject instance the trace holds, not a copy.
			assertSame(t.asJson(), Monitor.getInstance().pollTraces(id(t) - 1).getJSONObject(0));
			TraceUtils.endApplicationState(t, "DONE", new IllegalStateException("x"));
			// A null trace is accepted and adds no metadata, so one publish is expected in all.
			TraceUtils.endApplicationState(null, "DONE", null);
			reg.close();
			assertEquals(1, metas.size());
			JSONObject meta = metas.get(0);
			assertEquals("DONE", meta.getString("dms"));
			assertEquals("CAT", meta.getString("cat"));
			assertEquals("Actor", meta.getJSONArray("rls").getString(0));
			// Ending with an exception gives level 3 and puts a BlobException as the first blob.
			assertEquals(3, meta.getInt("lvl"));
			assertTrue(meta.has("end"));
			assertTrue(blobs.get(0) instanceof BlobException);
		} finally {
			// Runs in finally, so the publisher config is reset even when an assertion fails.
			reg.applyConfig(null);
		}
	}
}
