// Stand-in for the Facebook SDK's CallbackManager: hands the result of a stand-in login, share or invite screen to the callback registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/** What a stand-in screen's starter does with the screen's result. */
	interface ResultHandler {
		void onActivityResult(int resultCode, Intent data);
	}

	class Factory {

		public static CallbackManager create() {
			return new Results();
		}
	}

	class Results implements CallbackManager {

		private final Map<Integer, ResultHandler> handlers = new HashMap<Integer, ResultHandler>();

		public void register(int requestCode, ResultHandler handler) {
			handlers.put(requestCode, handler);
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			ResultHandler handler = handlers.get(requestCode);
			if (handler == null) {
				return false;
			}
			handler.onActivityResult(resultCode, data);
			return true;
		}
	}
}
