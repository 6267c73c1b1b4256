// Stand-in for Google+'s entry point, not the real library: Plus.PeopleApi is the people API and
// getCurrentPerson(client) the signed-in person, made here from the client's device account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final People PeopleApi = new People();

	public static final class People {
		// The signed-in person, or null when the client is not connected
		public Person getCurrentPerson(GoogleApiClient client) {
			if (!client.isConnected()) return null;
			String name = client.getAccountName();
			return new Person(name, name, "");
		}
	}
}
