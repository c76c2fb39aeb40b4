package com.baidu.mapapi.search.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Baidu search stand-ins (no such class in the SDK): the few known places that the
 * GeoCoder and SuggestionSearch stand-ins answer from, in place of Baidu's map servers: one or two
 * places in each city of the replacement backend's seed (stubs/server/seed.json), at its positions.
 */
public class PlaceTable {
	public static class Place {
		public final double latitude;
		public final double longitude;
		public final String province;
		public final String city;
		public final String district;
		public final String street;
		public final String streetNumber;

		Place(double latitude, double longitude, String province, String city, String district,
				String street, String streetNumber) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.province = province;
			this.city = city;
			this.district = district;
			this.street = street;
			this.streetNumber = streetNumber;
		}

		/** The full address, the province left out when it is the city itself. */
		public String getAddress() {
			return (province.equals(city) ? "" : province) + city + district + street + streetNumber;
		}
	}

	/** Positions farther than this from every known place have no answer. */
	private static final double MAX_DISTANCE_KM = 50;

	private static final List<Place> PLACES = new ArrayList<Place>();

	static {
		PLACES.add(new Place(31.2304, 121.4737, "上海市", "上海市", "黄浦区", "人民大道", "200号"));
		PLACES.add(new Place(31.2397, 121.4998, "上海市", "上海市", "浦东新区", "陆家嘴环路", "1000号"));
		PLACES.add(new Place(39.9042, 116.4074, "北京市", "北京市", "东城区", "东长安街", "1号"));
		PLACES.add(new Place(30.2741, 120.1551, "浙江省", "杭州市", "上城区", "解放路", "1号"));
		PLACES.add(new Place(23.1291, 113.2644, "广东省", "广州市", "越秀区", "中山五路", "1号"));
		PLACES.add(new Place(32.0603, 118.7969, "江苏省", "南京市", "玄武区", "中山路", "1号"));
		PLACES.add(new Place(30.5728, 104.0668, "四川省", "成都市", "锦江区", "红星路", "1号"));
	}

	/** The known place nearest to the position, or null when none lies within MAX_DISTANCE_KM. */
	public static Place nearest(double latitude, double longitude) {
		Place best = null;
		double bestKm = MAX_DISTANCE_KM;
		for (Place place : PLACES) {
			double dLat = (place.latitude - latitude) * 111.0;
			double dLng = (place.longitude - longitude) * 111.0 * Math.cos(Math.toRadians(latitude));
			double km = Math.sqrt(dLat * dLat + dLng * dLng);
			if (km <= bestKm) {
				best = place;
				bestKm = km;
			}
		}
		return best;
	}

	/** The known places of a city, matched with or without its trailing "市"; all of them for null. */
	public static List<Place> inCity(String city) {
		List<Place> list = new ArrayList<Place>();
		for (Place place : PLACES) {
			if (city == null || city.isEmpty() || place.city.startsWith(city)) {
				list.add(place);
			}
		}
		return list;
	}
}
