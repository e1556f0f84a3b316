/*
 * Holds one directory entry's name, track, sector and size as fixed values; the constructor takes
 * a type argument but does not keep it.
 */
package org.ixrotor.j64.io;

final class C64File {
	private final String name;
	private final int track;
	private final int sector;
	private final int size;

	C64File(final String name, final int track, final int sector, final int size, @SuppressWarnings("unused") final int type) {
		this.name = name;
		this.track = track;
		this.sector = sector;
		this.size = size;
	}

	String getName() {
		return name;
	}

	int getSector() {
		return sector;
	}

	int getSize() {
		return size;
	}

	int getTrack() {
		return track;
	}
}
