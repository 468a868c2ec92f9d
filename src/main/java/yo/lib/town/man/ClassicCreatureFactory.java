package yo.lib.town.man;

import yo.lib.town.man.moroz.Moroz;

/**
 * Makes the people of a street by kind: "new_man", "woman", "boy" or "moroz" (Ded Moroz). They
 * are not yet dressed: randomise() does that.
 */
public class ClassicCreatureFactory {
	public static Man create(CreatureContext context, String kind) {
		// Moroz gets no body here.
		if ("moroz".equals(kind)) return new Moroz(context.streetLife);
		if ("boy".equals(kind)) {
			Boy boy = new Boy(context.streetLife);
			boy.setBody(new BoyBody(boy, context.armatureFactory));
			return boy;
		}
		// Any other kind, unknown ones too, is a grown-up; only "woman" makes a woman's body.
		NewMan man = new NewMan(context.streetLife);
		NewManBody body = new NewManBody(man, context.armatureFactory);
		body.woman = "woman".equals(kind);
		man.setBody(body);
		return man;
	}
}
