/*
 * Timer task that asks the SendData singleton to connect each time it fires.
 */
package it.lantano.utility;

import java.util.TimerTask;

class AutoConnessione extends TimerTask {

	public  AutoConnessione(){
		

	}
	@Override
	public void run() {
		SendData.GetIstanza().Connetti();
	}

}
