/*
 * Collects invalidated boxes for one stage and lays them out in a deferred pass on the stage's
 * thread. scheduleValidation adds a box to a pending set and schedules validateAll. The run takes
 * over the set, and for each box climbs to its topmost Box ancestor and validates that subtree top
 * down, so parents lay out before children. Boxes reached by a subtree walk are removed from the
 * set, so each box is visited once per pass.
 */
package rs.lib.ui2;

import java.util.HashSet;
import java.util.Iterator;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.action.DeferredAction;

public class BoxManager {
    private final RootDisplayObject stage;
    private DeferredAction validateTask;
    private HashSet<Box> pendingBoxes;

    public BoxManager (RootDisplayObject stage) {
        this.stage = stage;
    }
 	
 	public void cancelValidation () {
        if (validateTask != null) {
            validateTask.cancel();
            validateTask = null;
        }
 	}
 	
 	/**
 	 * Climbs while the parent is a Box. Example: Box A holding Box B holding Box C; starting from
 	 * C yields A. A Box whose parent is a plain container is its own root.
 	 */
 	private Box findRootBox (Box box) {
 		// Find root control
 		DisplayObjectContainer parent = box;
        Box rootBox = box;
 		while (true) {
 			parent = parent.parent;
			if (!(parent instanceof Box)) break;
            rootBox = (Box)parent;
 		}
        return rootBox;
 	}
 	
 	/**
 	 * The box is removed first, even when disposed or hidden, so it is not visited again in this
 	 * run. Hidden boxes keep their invalid flag and lay out after setContentVisible invalidates
 	 * them.
 	 */
 	private void validateSubtree (HashSet<Box> allBoxes, Box box) {
        allBoxes.remove(box);

        if (box.isDisposed()) {
 			return;
 		}

        // Box invisible, subtree also invisible
        if (!box.myIsContentVisible) return;

        box.validate();

 		// Check children
        int n = box.children.size();
 		for (int i = 0; i < n; i++) {
            DisplayObject child = box.getChildAt(i);
 			if (!(child instanceof  Box)) continue;
 			
 			// Validate subtree
 			validateSubtree(allBoxes, (Box)child);
 		}
 	 }

	/**
	 * Must be called on the stage's thread or it throws. The set ignores duplicates, so repeated
	 * invalidations queue a box once.
	 */
	public void scheduleValidation (Box box) {
        if (Thread.currentThread() != stage.getThreadController().getThread()) {
            throw new RuntimeException("Unexpected thread, myStage.thread=" + stage.getThreadController().getThread());
        }
        if (validateTask == null) validateTask = new DeferredAction(validateAll, "RsBoxManager.validateAllBoxes()");

        if (pendingBoxes == null) pendingBoxes = new HashSet<>();
        pendingBoxes.add(box);

        validateTask.schedule();
	}
	 	
	private Runnable validateAll = new Runnable() {

 		public void run () {

 			if (Thread.currentThread() != stage.getThreadController().getThread()) {
 				throw new RuntimeException("Unexpected thread");
             }
             // Validation is also refused on the host's main thread.
             if (Thread.currentThread() == AndroidHost.getInstance().mainThreadController.getThread()) {
                throw new RuntimeException("Main thread");
             }
 			if (pendingBoxes == null) {
 				return;
 			}
 			
 			// Copy to local variable
            HashSet<Box> allControls = pendingBoxes;
 			
 			// Nullify pending set
            pendingBoxes = null;
 			
 			// Validate and layout all pending controls, at most 200 passes
            int size = allControls.size();
 			// Boxes invalidated during this run go into a fresh pending set, because the field was
 			// cleared above. The loop allows at most 200 passes.
 			int n = 200;
 			while (!allControls.isEmpty()) {
 				Iterator<Box> it = allControls.iterator();
                Box box = it.next();
                allControls.remove(box);

                // Find root
                Box rootBox = findRootBox(box);

                // Validate from top to bottom
                validateSubtree(allControls, rootBox);

 				n -= 1;
 				if ((200 - n) > size + 30) {
 					Log2.error("RsBoxManager.validateAllControls(), too many iterations, count=" + (200-n) + ", startCount=" + size);
 				}
				// Stops after 200 passes; boxes still in the local set are not validated in this
				// run.
				if (n == 0) {
					Log2.warning("RsBoxManager.validateAllBoxes(), infinite loop, after 200 attempts, terminated");
					break;
 				}
 			}
 		}
 	};
}
