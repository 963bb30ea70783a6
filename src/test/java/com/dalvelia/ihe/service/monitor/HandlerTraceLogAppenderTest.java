/*
 * Adds a HandlerTraceLogAppender to the log4j root logger around each test. The tests check that
 * between beginTaskLogging and endTaskLogging it keeps only events from the thread that began the
 * task, and that it crops its buffer once it passes a maximum length.
 */
package com.dalvelia.ihe.service.monitor;

import static org.junit.Assert.*;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HandlerTraceLogAppenderTest {

	HandlerTraceLogAppender app = new HandlerTraceLogAppender("KOS");
	Logger log = Logger.getLogger(HandlerTraceLogAppenderTest.class);

	@Before
	public void add() {
		log.setLevel(Level.INFO);
		Logger.getRootLogger().addAppender(app);
	}

	@After
	public void remove() {
		Logger.getRootLogger().removeAppender(app);
	}

	@Test
	public void capturesTheTaskThreadOnly() throws Exception {
		assertNull(app.endTaskLogging());
		log.info("before");
		app.beginTaskLogging();
		log.info("mine");
		Thread other = new Thread(() -> log.info("other"));
		other.start();
		other.join();
		// A second begin on the same thread keeps "mine", which the result still starts with.
		app.beginTaskLogging();
		String s = app.endTaskLogging().toString();
		assertTrue(s, s.startsWith("WRITE: [SpiritEhrBase.DicomProxy.KOS:handleTask] STLPart.START\nINFO: [0.00 - 0.ms] mine"));
		assertTrue(s, s.endsWith("STLPart.STOP:doneIn :0.ms"));
		assertFalse(s.contains("other") || s.contains("before"));
		// With no open task, endTaskLogging returns null, including right after one was ended.
		assertNull(app.endTaskLogging());
	}

	@Test
	public void cropsOnceAtMaxLength() {
		app.beginTaskLogging();
		// Four messages of 300000 characters each pass the limit; the cropping note must appear
		// exactly once, and the text must stay under 700000 characters.
		String big = new String(new char[300000]).replace('\0', 'x');
		for (int i = 0; i < 4; i++) log.info(big);
		String s = app.endTaskLogging().toString();
		assertEquals(s.indexOf("Max buffer length"), s.lastIndexOf("Max buffer length"));
		assertTrue(s.length() < 700000);
		assertTrue(s.contains("Buffer cropped.\nWRITE:"));
	}
}
