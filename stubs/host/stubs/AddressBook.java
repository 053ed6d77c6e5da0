// Stand-in for the device's geocoder: a Robolectric shadow of Geocoder.getFromLocationName(String,
// int) that looks the name up in a small address list, Korean and not, one without a postal code.
package stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class AddressBook {
    /** Place name, country code, address line, postal code. */
    private static final String[][] ADDRESSES = {
        {"서울시청", "KR", "서울특별시 중구 세종대로 110", "04524"},
        {"부산시청", "KR", "부산광역시 연제구 중앙대로 1001", null},
        {"도쿄도청", "JP", "東京都新宿区西新宿2丁目8-1", "163-8001"},
        {"서울역", "KR", "서울특별시 용산구 한강대로 405", "04320"},
    };

    /**
     * Searches only the fixed list by substring, where Android asks a geocoding service, and a
     * null name throws NullPointerException, not Android's IllegalArgumentException.
     */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        var found = new ArrayList<Address>();
        for (var entry : ADDRESSES) {
            if (found.size() < maxResults && entry[0].contains(locationName)) {
                var address = new Address(Locale.KOREA);
                address.setCountryCode(entry[1]);
                address.setAddressLine(0, entry[2]);
                address.setPostalCode(entry[3]);
                found.add(address);
            }
        }
        return found;
    }
}
