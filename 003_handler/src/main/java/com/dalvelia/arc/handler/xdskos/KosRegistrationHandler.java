package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.IArcHandler;

public class KosRegistrationHandler implements IArcHandler {

	public KosRegistrationHandler() {
	}
}
