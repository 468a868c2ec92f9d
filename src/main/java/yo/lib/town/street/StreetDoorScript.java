/*
 * Runs a DoorScript as a sub-script and keeps the StreetDoorLocation marked busy for as long as
 * the door walk lasts. Cancelling this script also cancels the inner door script if it is still
 * running.
 */
package yo.lib.town.street;

import rs.lib.Log2;
import rs.lib.script.Script;

import yo.lib.town.man.DoorScript;
import yo.lib.town.man.Man;

public class StreetDoorScript extends Script {

	private StreetDoorLocation myLocation;
	public DoorScript doorScript;
	
	public StreetDoorScript(StreetDoorLocation location, Man man) {
		super();
		this.myLocation = location;
		this.doorScript = new DoorScript(man, location);
	}

	@Override
	protected void doStart() {
		
		if (this.myLocation.isBusy()) {
			
			Man man = this.doorScript.getMan();
			int direction = man.getDirection();
			// Direction value 3 on a busy door only logs a warning; the door is still taken below.
			if (direction == 3) {
				Log2.warning("DoorScript.doStart(), the door is busy");
			}
		}
		
		this.myLocation.setBusy(true);
		
		this.runSubScript(this.doorScript, this.onDoorScriptFinish);
	}
	
	@Override
	protected void doFinish() {
		// Only a cancelled run propagates to a still-running door script; a normal finish leaves
		// it alone.
		boolean scriptRunning = this.doorScript.isRunning();
		if (isCancelled() && scriptRunning) {
			this.doorScript.cancel();
		}
	}

	private FinishListener onDoorScriptFinish = new FinishListener () {

		@Override
		public void onEvent(Script event) {
			// Ignores a finish that arrives after this script has stopped, and releases the door
			// only if this script had started.
			if (!StreetDoorScript.this.isRunning())
				return;
			if (StreetDoorScript.this.myStarted)
				StreetDoorScript.this.myLocation.setBusy(false);
			StreetDoorScript.this.finish();
		}
		
	};
	
}
