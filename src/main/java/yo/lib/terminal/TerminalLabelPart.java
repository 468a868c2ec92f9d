/*
 * Adds a centered text label with the current location's name to the landscape on attach, scaled
 * so the text renders at 18 vector units. The label text is refreshed on full model changes and on
 * location changes, while light changes call only relayout. updateLabel returns early until
 * doAttach has created the field.
 */
package yo.lib.terminal;

import rs.lib.text.FontStyle;
import rs.lib.text.TextField;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class TerminalLabelPart extends LandscapePart {

	private TextField labelField;

	@Override
	protected void doAttach() {
		FontStyle style = myLandscape.getYoStage().mediumFontStyle;
		labelField = new TextField(style);
		labelField.name = "label_mc";
		
		float fontSize = style.size;
		float desiredFontSize = 18*getVectorScale();
		// The scale brings the style's font size to the target; for example, size 24 with vs 1
		// gives s 0.75.
		float s = desiredFontSize/fontSize;
		labelField.setAlignment(1);
		labelField.setScaleX(s);
		labelField.setScaleY(s);

		getContentContainer().addChild(labelField);
		updateLabel();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta modelDelta) {
		if (modelDelta.all) {
			updateLabel();
			return;
		}
		
		if (modelDelta.momentModelDelta != null && modelDelta.momentModelDelta.location != null) {
			updateLabel();
			return;
		}
		
		if (modelDelta.light) {
			relayout();
		}
	}

	@Override
	protected void doDispose() {
	}
	
	private void updateLabel() {
		if (labelField == null) return;
		String label = stageModel.getLocation().getInfo().getName();
		// A null name is shown as empty text.
		if (label == null) label = "";
		
		float vs = getVectorScale();
		labelField.setText(label);
		// Centers the scaled text on 403*vs; for example, width 100, scale 0.75 and vs 1 give x
		// 365.5. The y line puts the text's bottom at 70*vs.
		labelField.setX(403*vs - labelField.getTextWidth()*labelField.getScaleX()/2);
		labelField.setY(70*vs - labelField.getTextHeight()*labelField.getScaleY()/1);

		relayout();
	}
	
	private void relayout() {
	}

}
