/*
 * Spawns motorbikes onto the street for the spawn logic in AbstractStreetSpawnController, which
 * calls the overridden doCanSpawn, doProvideSaturateCount and doSpawn hooks. doSpawn picks a bike
 * kind by weight, and randomise builds that bike with a seated driver and sometimes a passenger.
 * Each rider is created through ClassicCreatureFactory, made non-interactive and placed at the
 * bike's z before being attached. The bike's location is then randomised and it is started.
 */
package yo.lib.town.street;

import dragonBones.Armature;

import rs.lib.Range;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;
import yo.lib.town.man.NewMan;
import yo.lib.town.man.NewManBody;
import yo.lib.town.motorbike.Harley;
import yo.lib.town.motorbike.Motorbike;
import yo.lib.town.motorbike.Vespa;

public class MotorbikesController extends AbstractStreetSpawnController {

	private static final Range DELAY_RANGE = new Range(5000, 120000);
	/**
	 * Counter used only while the static fields initialise: VESPA takes 0 and HARLEY takes 1,
	 * leaving COUNT at 2, so a new kind added as COUNT++ widens probabilities automatically.
	 */
	private static int COUNT = 0;
	
	public static final int VESPA = COUNT++;
	public static final int HARLEY = COUNT++;
	
	public float[] probabilities = new float[COUNT];
	
	public MotorbikesController(StreetLife street) {
		super(street);
		this.myDelayRange = DELAY_RANGE;
		// Weights by kind index, so nine spawns in ten are expected to be a Vespa.
		this.probabilities[VESPA] = 0.9f;
		this.probabilities[HARLEY] = 0.1f;
	}

	/**
	 * About one call in ten returns 1, otherwise 0.
	 */
	@Override
	protected int doProvideSaturateCount() {
		float p = (float)Math.random();
		return (p < 0.1) ? 1 : 0;
	}
	
	@Override
	protected void doSpawn(boolean follow) {
		// The drawn index selects the builder in randomise, so probabilities must stay as long as
		// COUNT.
		int index = RandomUtil.pick(this.probabilities);
		Motorbike o = this.randomise(index);
		o.randomiseLocation(follow);
		o.start();
	}

	/**
	 * Any index other than HARLEY, including an out-of-range one, builds a Vespa.
	 */
	public Motorbike randomise(int index) {
		return index == HARLEY ? this.randomiseHarley() : this.randomiseVespa();
	}

	private Motorbike randomiseVespa() {
		Motorbike vespa = new Vespa(this.myHost);
		vespa.randomise();
		vespa.xSpeed = vespa.getPreferredSpeed();
		
		Man driver = (Man)ClassicCreatureFactory.create(this.myHost.getCreatureContext(), "new_man");
		NewManBody body = (NewManBody)driver.getBody();
		driver.setInteractive(false);
		driver.canBeBig = false;
		driver.setProjector(null);
		driver.setZ(vespa.getZ());
		
		// Half the drivers get a helmet; without a visor, half of those get glass, so a glass
		// helmet comes out at 0.5 × 0.5 × 0.5 = 12.5%, and 70% of helmets take the bike's colour.
		if (Math.random() < 0.5) {
			body.selectHelmet();
			body.helmetVisor = Math.random() < 0.5;
			if (!body.helmetVisor)
				body.helmetGlass = Math.random() < 0.5;
			if (Math.random() < 0.7)
				body.hatColor = vespa.getColor();
		}
		
		driver.randomise();
		// The Sit armature is frozen on the vespa_driver frame and two right-arm bones are hidden
		// before the driver is attached to the bike.
		Armature a = driver.getBody().selectArmature("Sit");
		a.getAnimation().gotoAndStop("vespa_driver");
		a.findBone("ShoulderRight").setVisible(false);
		a.findBone("ForearmRight").setVisible(false);
		vespa.selectDriver(driver);
		
		driver.getScaleX();
		
		// A passenger rides on half of all Vespas.
		if (Math.random() < 0.5) {
			Man passenger = (Man)ClassicCreatureFactory.create(this.myHost.getCreatureContext(), "woman");
			ManBody passengerBody = (ManBody) passenger.getBody();
			passenger.setInteractive(false);
			passenger.canBeBig = false;
			passenger.setProjector(null);
			passenger.setZ(vespa.getZ());
			
			// When the driver's skinTone is 0x555555, the passenger copies it 70% of the time;
			// otherwise the passenger's own randomise decides.
			if (body.skinTone == 0x555555 && Math.random() < 0.7)
				passengerBody.skinTone = 0x555555;
			
			// a helmeted driver makes a helmeted passenger more likely
			float helmetProbability = body.hasHelmet() ? 0.8f : 0.5f;
			if (Math.random() < helmetProbability) {
				passengerBody.selectHelmet();
				passengerBody.helmetVisor = Math.random() < 0.5;
				if (!passengerBody.helmetVisor)
					passengerBody.helmetGlass = Math.random() < 0.5;
				if (Math.random() < 0.7)
					passengerBody.hatColor = vespa.getColor();
			}
			
			passenger.randomise();
			a = passenger.getBody().selectArmature("Sit");
			a.getAnimation().gotoAndStop("vespa_passenger");
			vespa.selectPassenger(passenger);
		}
		
		return vespa;
	}
	
	private Motorbike randomiseHarley() {
		Motorbike vespa = new Harley(this.myHost);
		vespa.randomise();
		vespa.xSpeed = vespa.getPreferredSpeed();
		
		Man driver = (Man)ClassicCreatureFactory.create(this.myHost.getCreatureContext(), "new_man");
		NewManBody body = (NewManBody)driver.getBody();
		driver.setInteractive(false);
		driver.canBeBig = false;
		driver.setProjector(null);
		driver.setZ(vespa.getZ());
		// The BIKER role is set before randomise, and the Harley driver gets no helmet logic.
		driver.role = NewMan.BIKER;
		driver.randomise();
		Armature a = driver.getBody().selectArmature("Sit");
		a.getAnimation().gotoAndStop("harley_driver");
		a.findBone("ShoulderRight").setVisible(false);
		a.findBone("ForearmRight").setVisible(false);
		// Besides the right arm, the right thigh and leg bones are hidden for the harley_driver
		// pose.
		a.findBone("ThighRight").setVisible(false);
		a.findBone("LegRight").setVisible(false);
		vespa.selectDriver(driver);
		
		// Feels-like temperature from the current weather, read once per Harley.
		float T = this.myHost.getLandscape().getStageModel().getWeather().feelsLikeTemperature.safeValue;
		
		// a passenger only rides along in warm weather
		if (Math.random() < 0.25 && T > 18) {
			Man passenger = (Man)ClassicCreatureFactory.create(this.myHost.getCreatureContext(), "woman");
			ManBody passengerBody = (ManBody) passenger.getBody();
			passenger.setInteractive(false);
			passenger.canBeBig = false;
			passenger.setProjector(null);
			passenger.setZ(vespa.getZ());
			if (body.skinTone == 0x555555 && Math.random() < 0.7)
				passengerBody.skinTone = 0x555555;
			passenger.randomise();
			a = passenger.getBody().selectArmature("Sit");
			a.getAnimation().gotoAndStop("harley_passenger");
			vespa.selectPassenger(passenger);
		}
		
		return vespa;
	}
	
	@Override
	protected boolean doCanSpawn() {
		// Spawning is allowed only when the local real hour is strictly between 7 and 24, and the
		// season id must also differ from SeasonMap.SEASON_WINTER.
		float h = this.myHost.stageModel.moment.getLocalRealHour();
		String season = this.myHost.stageModel.getDay().getSeasonId();
		return h > 7 && h < 24 && season != SeasonMap.SEASON_WINTER;
	}


}
