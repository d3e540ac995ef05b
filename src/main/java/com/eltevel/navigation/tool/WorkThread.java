package com.eltevel.navigation.tool;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkThread extends Thread {

	/**
	 * Used as a set of type ids, with each key mapped to itself; the concurrent map lets missions
	 * be added while run iterates.
	 */
	private Map<Integer, Integer> typeMission = new ConcurrentHashMap<Integer, Integer>();

	private long freshTime = 60000L;

	private WorkCenter center;

	public WorkCenter getCenter() {
		return center;
	}

	public void setCenter(WorkCenter center) {
		this.center = center;
	}

	public long getFreshTime() {
		return freshTime;
	}

	public void setFreshTime(long freshTime) {
		this.freshTime = freshTime;
	}

	/**
	 * add a new mission
	 * 
	 * @param typeId
	 */
	public void addAppMission(int typeId) {
		WorkCenter.log("add mission:" + typeId);
		typeMission.put(typeId, typeId);
	}

	@Override
	public void run() {
		if (center == null) {
			throw new RuntimeException("work center havn't set yet!");
		}
		// Each pass asks the server for every type's version and rewrites the template only when
		// it differs from the known one; a type that fails is logged and the pass goes on.
		while (!this.isInterrupted()) {
			if (typeMission.size() > 0) {
				Iterator<Integer> it = typeMission.keySet().iterator();
				while (it.hasNext()) {
					int typeId = it.next();
					try {
						WorkCenter.log("do mission " + typeId);
						int srvVersionId = center
								.getCurrentVersionId(typeId);
						if (center.isNewVersion(typeId, srvVersionId)) {
							center.updateNavigationVM(typeId, srvVersionId);
							WorkCenter.log("need update " + typeId);
						} else {
							WorkCenter.log("no need update " + typeId);
						}
					} catch (Exception e) {
						WorkCenter.logError(
								"error in workthread when run mission", e);
					}
				}
			}
			try {
				Thread.sleep(freshTime);
			} catch (InterruptedException e) {
				WorkCenter.logError("workthread interrupted,break while",
						e);
				break;
			}
		}
	}
}
