/*
 * Groups an optional icon and a label in a box layout, exposing the spacing and the label text.
 */
package rs.lib.gui;

import rs.lib.controls.layout.BoxLayout;
import rs.lib.graphics.Icon;
import rs.lib.text.Label;
import rs.lib.util.ObjectUtils;

public class LabelBox extends LayoutGroup {
   private Label label;
   
   public LabelBox(Label lab) {
	   this(null, lab);
   }
   
   public LabelBox(Icon ico, Label lab) {
      super(new BoxLayout());
      
      ((BoxLayout)layout).setOrientation(2);
      
      // The icon, if any, is added first, so it comes before the label in the layout.
      if (ico != null) addChild(ico);
      addChild(lab);
      
      label = lab;
   }
   
   public void setSpacing(float spacing) {
      ((BoxLayout)layout).setSpacing(spacing);
   }
   
   public void setLabelText(String value) {
      // Unchanged text returns before invalidating, so no re-layout happens.
      if (ObjectUtils.equal(label.getText(), value)) return;
      
      label.setText(value);
      invalidate();
   }
   
   public Label getLabel() {
      return label;
   }
}
