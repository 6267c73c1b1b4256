/*
 * Collects form fields in the order they are added and wraps them into a POST body entity;
 * repeated names are all kept, and build may be called again to produce a fresh entity from the
 * same list.
 */
package com.prinotra.android.libapi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

//Form fields of a POST request, sent url-encoded in UTF-8
public class ParamBuilder {
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	public void add (String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public UrlEncodedFormEntity build () throws UnsupportedEncodingException {
		return new UrlEncodedFormEntity(params, "UTF-8");
	}
}
