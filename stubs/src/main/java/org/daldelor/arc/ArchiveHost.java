/*
 * Stand-in for the DICOM archive that hosts this plug-in: the host example. It does the host's part
 * and no more: boots a CDI container (Weld SE) over the plug-in's beans, builds the archive device,
 * its peers and the configuration store from a JSON file, fires ArchiveServiceEvent STARTED, starts
 * the archive's schedulers, receives the DICOM files given on the command line as C-STOREs over one
 * association from a calling AE (AssociationEvent, a StoreContext per object, release), lets the
 * schedulers run, then fires STOPPED.
 *
 * Usage: ArchiveHost <config.json> [dicom files...]; the configuration's keys are in the README.
 */
package org.daldelor.arc;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.spi.BeanManager;

import org.daldelor.arc.event.ArchiveServiceEvent;
import org.daldelor.arc.store.StoreContext;
import org.daldelor.arc.store.StoreSession;
import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.DicomConfiguration;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.AEExtension;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.AssociationMonitor;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.DataWriterAdapter;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DeviceExtension;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveHost implements IApplicationEntityCache, DicomConfiguration, AssociationMonitor {

	private static final Logger Log = LoggerFactory.getLogger(ArchiveHost.class);

	/** The host the producers hand out; set while main runs. */
	static ArchiveHost current;

	final Device device;
	private final Map<String, ApplicationEntity> aes = new HashMap<>();
	private final Map<String, Device> devices = new HashMap<>();
	private final List<Object> confExtensions = new ArrayList<>();
	private BeanManager beans;
	private int port = 11112;

	public static void main(String[] args) throws Exception {
		int status = 0;
		try {
			run(args);
		} catch (Exception e) {
			Log.error("Host example failed", e);
			status = 1;
		}
		// the transaction log's publisher thread ends with the JVM (its shutdown hook drains it)
		System.exit(status);
	}

	public static void run(String[] args) throws Exception {
		JSONObject cfg = new JSONObject(new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8"));
		ArchiveHost host = current = new ArchiveHost(cfg);
		Weld weld = new Weld();
		try (WeldContainer container = weld.initialize()) {
			host.beans = container.getBeanManager();
			host.fire(new ArchiveServiceEvent(ArchiveServiceEvent.Type.STARTED));
			List<Scheduler> schedulers = new ArrayList<>();
			try {
				for (Scheduler s : container.select(Scheduler.class)) {
					s.start();
					schedulers.add(s);
				}
				List<File> files = new ArrayList<>();
				for (int i = 1; i < args.length; i++)
					files.add(new File(args[i]));
				if (!files.isEmpty())
					host.receive(cfg.getString("callingAET"), cfg.optString("calledAET", host.device.getApplicationEntities().iterator().next().getAETitle()), files);
				Thread.sleep(cfg.optLong("runSeconds", 10) * 1000L);
			} finally {
				for (Scheduler s : schedulers)
					s.stop();
				host.fire(new ArchiveServiceEvent(ArchiveServiceEvent.Type.STOPPED));
			}
		} finally {
			current = null;
		}
	}

	ArchiveHost(JSONObject cfg) throws Exception {
		JSONArray dirs = cfg.optJSONArray("mkdirs");
		for (int i = 0; dirs != null && i < dirs.length(); i++)
			new File(dirs.getString(i)).mkdirs();
		device = new Device(cfg.getString("device"));
		devices.put(device.getDeviceName(), device);
		device.setAssociationMonitor(this);
		device.setApplicationEntityCache(this);
		device.setDimseRQHandler(Dimse.C_STORE_RQ, (as, pc, dimse, cmd, data) -> {
			try {
				as.getApplicationEntity().getInstanceStore().onDimseRQ(as, pc, dimse, cmd, data);
			} catch (Exception e) {
				// a failed store is fired too, with its exception
				fire(new StoreContext(new StoreSession(as), data, e));
				throw e;
			}
			fire(new StoreContext(new StoreSession(as), data, null));
		});
		for (Object ext : create(cfg.optJSONArray("deviceExtensions"), new ArrayList<>()))
			device.addDeviceExtension((DeviceExtension) ext);
		JSONArray aeCfgs = cfg.getJSONArray("aes");
		for (int i = 0; i < aeCfgs.length(); i++) {
			ApplicationEntity ae = addAE(device, aeCfgs.getJSONObject(i));
			List<Object> exts = create(aeCfgs.getJSONObject(i).optJSONArray("extensions"), new ArrayList<>());
			for (Object ext : exts) {
				ae.addAEExtension((AEExtension) ext);
				// an extension that keeps info sources gets the AE's other extensions under their interfaces
				for (Method add : ext.getClass().getMethods())
					if (add.getName().equals("addInfoSource"))
						for (Object src : exts)
							for (Class<?> type : src.getClass().getInterfaces())
								if (src != ext)
									add.invoke(ext, type, src);
			}
		}
		JSONArray peers = cfg.optJSONArray("peers");
		for (int i = 0; peers != null && i < peers.length(); i++) {
			JSONObject peer = peers.getJSONObject(i);
			Device dev = devices.computeIfAbsent(peer.optString("device", peer.getString("aet")), Device::new);
			dev.setApplicationEntityCache(this);
			addAE(dev, peer);
		}
		JSONArray names = cfg.optJSONArray("devices");
		for (int i = 0; names != null && i < names.length(); i++)
			devices.computeIfAbsent(names.getString(i), Device::new);
		confExtensions.addAll(create(cfg.optJSONArray("configurationExtensions"), new ArrayList<>()));
	}

	/** The AE {"aet", optional "folder" of DICOM files it holds already}. */
	private ApplicationEntity addAE(Device dev, JSONObject cfg) throws Exception {
		ApplicationEntity ae = new ApplicationEntity(cfg.getString("aet"));
		ae.addConnection(new Connection("localhost", port++));
		dev.addApplicationEntity(ae);
		aes.put(ae.getAETitle(), ae);
		if (cfg.has("folder"))
			Log.info("{}: {} objects loaded", ae.getAETitle(), ae.getInstanceStore().load(new File(cfg.getString("folder"))));
		return ae;
	}

	/** Sends the files as C-STOREs from the calling AE to the called AE over one association. */
	void receive(String callingAET, String calledAET, List<File> files) throws Exception {
		List<Attributes> objs = new ArrayList<>();
		AAssociateRQ rq = new AAssociateRQ();
		rq.setCallingAET(callingAET);
		rq.setCalledAET(calledAET);
		Set<String> cuids = new HashSet<>();
		for (File f : files) {
			try (DicomInputStream in = new DicomInputStream(f)) {
				Attributes obj = in.readDataset();
				objs.add(obj);
				if (cuids.add(obj.getString(Tag.SOPClassUID)))
					rq.addPresentationContext(new PresentationContext(cuids.size() * 2 - 1, obj.getString(Tag.SOPClassUID), UID.ImplicitVRLittleEndian));
			}
		}
		Association as = findApplicationEntity(callingAET).connect(findApplicationEntity(calledAET), rq);
		try {
			for (Attributes obj : objs) {
				DimseRSP rsp = as.cstore(obj.getString(Tag.SOPClassUID), obj.getString(Tag.SOPInstanceUID), 0, new DataWriterAdapter(obj), UID.ImplicitVRLittleEndian);
				rsp.next();
				Log.info("C-STORE {}: status {}", obj.getString(Tag.SOPInstanceUID), Integer.toHexString(rsp.getCommand().getInt(Tag.Status, -1)));
			}
		} finally {
			as.release();
		}
	}

	void fire(Object event) {
		beans.fireEvent(event);
	}

	@Override
	public ApplicationEntity findApplicationEntity(String aet) throws ConfigurationException {
		ApplicationEntity ae = aes.get(aet);
		if (ae == null)
			throw new ConfigurationException("Unknown AE: " + aet);
		return ae;
	}

	@Override
	public Device findDevice(String name) throws ConfigurationException {
		Device dev = devices.get(name);
		if (dev == null)
			throw new ConfigurationException("Unknown device: " + name);
		return dev;
	}

	@Override
	public <T> T getDicomConfigurationExtension(Class<T> clazz) {
		for (Object ext : confExtensions)
			if (clazz.isInstance(ext))
				return clazz.cast(ext);
		return null;
	}

	@Override
	public void onAssociationEstablished(Association as) {
		fire(new AssociationEvent(AssociationEvent.Type.ESTABLISHED, as, null));
	}

	@Override
	public void onAssociationFailed(Association as, Throwable e) {
		fire(new AssociationEvent(AssociationEvent.Type.FAILED, as, e));
	}

	@Override
	public void onAssociationRejected(Association as, AAssociateRJ aarj) {
		fire(new AssociationEvent(AssociationEvent.Type.REJECTED, as, aarj));
	}

	@Override
	public void onAssociationAccepted(Association as) {
		fire(new AssociationEvent(AssociationEvent.Type.ACCEPTED, as, null));
	}

	/**
	 * Builds each {"class": name, key: value...} of cfgs in order: the public constructor with the
	 * most parameters given, by name or as an object built before (the others null or 0), then a
	 * setter ("set" + key) or public field for each other key.
	 */
	static List<Object> create(JSONArray cfgs, List<Object> built) throws Exception {
		for (int i = 0; cfgs != null && i < cfgs.length(); i++)
			built.add(create(Class.forName(cfgs.getJSONObject(i).getString("class")), cfgs.getJSONObject(i), built));
		return built;
	}

	private static Object create(Class<?> cls, JSONObject cfg, List<Object> built) throws Exception {
		Set<String> used = new HashSet<>();
		used.add("class");
		Constructor<?> best = null;
		Object[] bestArgs = null;
		int bestGiven = -1;
		for (Constructor<?> ctor : cls.getConstructors()) {
			Parameter[] params = ctor.getParameters();
			Object[] args = new Object[params.length];
			int given = 0;
			for (int i = 0; i < params.length; i++) {
				for (Object b : built)
					if (args[i] == null && params[i].getType().isInstance(b))
						args[i] = b;
				if (args[i] == null && cfg.has(params[i].getName()))
					args[i] = convert(cfg.get(params[i].getName()), params[i].getParameterizedType(), built);
				if (args[i] != null)
					given++;
				else if (params[i].getType().isPrimitive())
					args[i] = params[i].getType() == boolean.class ? (Object) false : (Object) 0;
			}
			if (given > bestGiven || given == bestGiven && params.length < bestArgs.length) {
				best = ctor;
				bestArgs = args;
				bestGiven = given;
			}
		}
		if (best == null)
			throw new IllegalArgumentException("No public constructor of " + cls.getName());
		Object obj = best.newInstance(bestArgs);
		for (Parameter p : best.getParameters())
			used.add(p.getName());
		for (String key : cfg.keySet()) {
			if (used.contains(key))
				continue;
			Method setter = null;
			for (Method m : cls.getMethods())
				if (m.getName().equals("set" + Character.toUpperCase(key.charAt(0)) + key.substring(1)) && m.getParameterCount() == 1)
					setter = m;
			if (setter != null) {
				setter.invoke(obj, convert(cfg.get(key), setter.getGenericParameterTypes()[0], built));
			} else {
				Field f = cls.getField(key);
				f.set(obj, convert(cfg.get(key), f.getGenericType(), built));
			}
		}
		return obj;
	}

	private static Object convert(Object val, Type type, List<Object> built) throws Exception {
		if (val == null || val == JSONObject.NULL)
			return null;
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			Type[] args = pt.getActualTypeArguments();
			if (List.class.isAssignableFrom((Class<?>) pt.getRawType())) {
				List<Object> list = new ArrayList<>();
				for (Object o : (JSONArray) val)
					list.add(convert(o, args[0], built));
				return list;
			}
			Map<String, Object> map = new LinkedHashMap<>();
			for (String key : ((JSONObject) val).keySet())
				map.put(key, convert(((JSONObject) val).get(key), args[1], built));
			return map;
		}
		Class<?> cls = (Class<?>) type;
		if (cls == String.class)
			return val.toString();
		if (cls == boolean.class || cls == Boolean.class)
			return val instanceof Boolean ? val : Boolean.valueOf(val.toString());
		if (cls == int.class || cls == Integer.class)
			return ((Number) val).intValue();
		if (cls == long.class || cls == Long.class)
			return ((Number) val).longValue();
		if (cls.isInstance(val))
			return val;
		if (cls.isArray()) {
			JSONArray arr = (JSONArray) val;
			Object res = Array.newInstance(cls.getComponentType(), arr.length());
			for (int i = 0; i < arr.length(); i++)
				Array.set(res, i, convert(arr.get(i), cls.getComponentType(), built));
			return res;
		}
		if (cls.isEnum())
			return Enum.valueOf(cls.asSubclass(Enum.class), val.toString());
		if (val instanceof JSONObject)
			return create(cls, (JSONObject) val, built);
		try {
			return cls.getMethod("valueOf", String.class).invoke(null, val.toString());
		} catch (NoSuchMethodException e) {
			return cls.getConstructor(String.class).newInstance(val.toString());
		}
	}
}
