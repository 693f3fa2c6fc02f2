// Stand-in for Volley's newRequestQueue(Context, String cacheDir), a form that the served Volley
// lacks: it hands on to the served DiskBasedCache in that folder, BasicNetwork and HurlStack.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	public static RequestQueue newRequestQueue(Context context, String cacheDir) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(cacheDir)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
