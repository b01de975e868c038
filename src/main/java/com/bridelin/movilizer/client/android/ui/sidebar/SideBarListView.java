/*
 * Shows a menu hierarchy as a collapsible tree list and keeps one entry selected. A build walks
 * the hierarchy depth first, giving each node a Long id from 0 upward, storing its SideBarItem in
 * nodeMap and registering it with a TreeBuilder at its depth; nodeMap and treeManager are shared
 * with the SideBarAdapter. PathKeys are matched to ids through findEntryForItem. applyKeys marks
 * the last key's node selected and calls expandParents, after which setSelectionInTreeView scrolls
 * the list. updateSideBarAdapter rebuilds everything, so ids change, while updateSelection reuses
 * the tree.
 */
package com.bridelin.movilizer.client.android.ui.sidebar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;
import com.bridelin.util.ImageSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class SideBarListView extends LinearLayout {

	private static final String TAG = SideBarListView.class.getSimpleName();
	final private TreeViewList treeViewList;

	
	private TreeStateManager treeManager = null;
	/**
	 * Next id to hand out; addRootNode resets it to 0, so after each build ids run from 0 to node
	 * count minus one in pre-order.
	 */
	private int nextNodeId = 0;

	private final Activity activity;


	/**
	 * Pixel indent per level; 30 is kept when the icon size cannot be read.
	 */
	private int indentWidth = 30;

	/**
	 * Maps each Long node id to its SideBarItem; the same instance goes to every adapter and is
	 * cleared and refilled on rebuild.
	 */
	final private Hashtable nodeMap = new Hashtable();

	/**
	 * previousVisibleNodes holds PathKeys. oldVisibleNodes holds the Long ids of the rows that
	 * were on screen, mapped to the current build. Both are captured before a rebuild.
	 */
	private List previousVisibleNodes = new ArrayList();
	private List oldVisibleNodes = new ArrayList();
	/**
	 * Row count of the list just before the last rebuild, compared with a node's index under its
	 * parent when choosing where to scroll.
	 */
	private int oldVisibleCount = 0;

	private Long currentSelectedNode = 0L;
	private int currentSelectedViewPos = 0;

	private Theme theme;

	private final SideBarListener listener;

	private SideBarAdapter adapter;

	private final StringMapper stringMapper;

	public SideBarListView(Context context, Activity activity, PreparedMenuHierarchy rootMenu, PathKey[] currentKeys, 
			SideBarListener listener, Theme theme, StringMapper stringMapper) {
		super(context);
		if (DebugFlags.enabled) Log.d(TAG, "new SideBarListView()");
		this.activity = activity;  
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		setBackgroundColor(Color.TRANSPARENT);

		this.theme = theme;
		this.listener = listener;
		treeManager = new InMemoryTreeStateManager();
		this.stringMapper = stringMapper;
		addRootNode(rootMenu, new TreeBuilder(treeManager));
		treeManager.e(0L);
		treeManager.d(0L);

		treeViewList = new TreeViewList(context);
		treeViewList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		adapter = new SideBarAdapter(activity, nodeMap, 1, treeManager, 
				listener, theme);

		// Keys are applied before the adapter is attached, so the items' selected flags and the
		// expandParents calls come before the first rows are built.
		applyKeys(currentKeys, false);

		treeViewList.setAdapter(adapter);
		treeViewList.setCacheColorHint(Color.TRANSPARENT);
		treeViewList.setBackgroundColor(Color.TRANSPARENT);
		treeViewList.setCollapsible(true);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ImageSize imageSize = BitmapLoader.getResourceSize(context,
				R.drawable.icondummy);
		// With a readable icon width, densities strictly between 1.0 and 1.5 use 32 * density; for
		// example, 1.33 gives (int) 42.56 = 42. Every other density uses the icon's own width.
		if (imageSize != null && imageSize.getWidth() > 0) {
			if (dm.density > 1.0f && dm.density < 1.5f)
				indentWidth = (int) (32 * dm.density);
			else
				indentWidth = imageSize.getWidth();
		}
		treeViewList.setIndentWidth(indentWidth);
		int concreteDrawableColor = ViewStyles.stripAlpha(theme.getColor4());
		treeViewList.setExpandedDrawable(DrawableFactory.createExpandIndicator(true, indentWidth, concreteDrawableColor));
		treeViewList.setCollapsedDrawable(DrawableFactory.createExpandIndicator(false, indentWidth, concreteDrawableColor));

		treeViewList.setBackgroundColor(Color.TRANSPARENT);

		// The list has no attached rows yet, so getVisibleNodes is empty and the selected node's
		// position is always applied.
		setSelectionInTreeView(false);

		addView(treeViewList);
	}

	/**
	 * Returns the index of nodeId among the ids in treeManager.b(), comparing long values; id 0
	 * and an id that is not found both give 0. Example: ids [0, 1, 4, 5] and nodeId 4 give 2.
	 */
	private int findViewPosInTree(Long nodeId) {
		int pos = 0;
		if(DebugFlags.enabled) Log.d(TAG,"findViewPosInTree for node: " + nodeId);
		if (nodeId == 0L)
			return pos;
		boolean end = false;
		int cnt = 0;
		for(Long id : (List<Long>)treeManager.b()) {
			if(nodeId.longValue() == id.longValue()) {
				end = true;
				break;
			}
			cnt++;
		}
		if(end) {
			return cnt;
		}
		return pos;
	}

	/**
	 * Returns the index of node in areas, or areas.size() when it is absent. Example: [3, 7, 9]
	 * gives 2 for 9 and 3 for 5.
	 */
	private static int indexOfNode(List<Long> areas, Long node) {
		Iterator<Long> j = areas.iterator();
		int cnt = 0;
		while (j.hasNext()) {
			Long n = j.next();
			if (n.longValue() == node.longValue())
				break;
			cnt++;
		}
		return cnt;
	}

	/**
	 * Gathers the PathKeys of nodes whose state reports c(), starting with the root and continuing
	 * in tree order through collectVisibleChildren.
	 */
	private List collectVisibleItems() {
		List result = new ArrayList();
		TreeNodeInfo treeState = treeManager.a(0L);
		if( treeState.c()) {
			SideBarItem item = (SideBarItem) nodeMap.get(0L);
			PathKey key = item.getNode();
			result.add(key);
		}
		collectVisibleChildren(treeManager.b(0L), result);
		return result;
	}

	/**
	 * Return the first entry with the given path key.
	 */
	private Map.Entry findEntryForItem(PathKey key) {
		Map.Entry resultNode = null;
		Set set = nodeMap.entrySet();
		Iterator i = set.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();
			SideBarItem item = (SideBarItem) me.getValue();
			PathKey a = item.getNode();
			PathKey b = key;
			boolean same = false;
			// Keys match when both have ids and the ids are equal, or when neither has an id and
			// the path arrays hold equal elements; a key with an id never matches one without. Two
			// null keys match, a single null does not. Hashtable iteration has no fixed order, so
			// with duplicate keys the entry returned need not have the lowest id.
			if (a != null && b != null) {
				if(a.hasId() && b.hasId()) {
					same = a.getId().equals(b.getId());
				}
				if(!a.hasId() && !b.hasId()) {
					same = Arrays.equals(a.getPath(), b.getPath());
				}
			} else {
				if (DebugFlags.enabled) Log.d(TAG, "isEqual: a or b is null");
				same = a == b ? true : false;
			}
			if (same) {
				resultNode = me;
				break;
			}
		}
		return resultNode;
	}

	private void addRootNode(PreparedMenuHierarchy department,
			TreeBuilder treeState) {
		// Resetting the counter gives the root id 0, which applyKeys and collectVisibleItems look
		// up directly. Example: a root with children A (holding A1) and B yields 0 root at depth
		// 0, 1 A at depth 1, 2 A1 at depth 2 and 3 B at depth 1.
		nextNodeId = 0;
		Long selectedNode = Long.valueOf(nextNodeId++);
		SideBarItem nodeItem = new SideBarItem(
				department.getKey(), 
				(Bitmap) department.getMenuItem(), 
				stringMapper.localize("category-menu-button"), department.isExpanded());
		nodeMap.put(selectedNode, nodeItem);
		treeState.a(selectedNode, 0);
		PreparedMenuHierarchy[] hierarchy = department.getChildren();
		addNodes(hierarchy, treeState, 1);
	}

	private void collectVisibleChildren(List areas, List result) {
		Iterator i = areas.iterator();
		while (i.hasNext()) {
			Long nodeId = (Long) i.next();
			TreeNodeInfo treeState = treeManager.a(nodeId);
			if( treeState.c()) {
				SideBarItem item = (SideBarItem) nodeMap.get(nodeId);
				PathKey key = item.getNode();
				result.add(key);
			}
			if( treeState.b()) {
				collectVisibleChildren(treeManager.b(nodeId), result);
			}
		}
	}

	/**
	 * With useOldNodesForSelection, used after a rebuild: if the selected node was among the old
	 * on-screen rows, the list scrolls to the first of those rows; otherwise the node's index
	 * under its parent is compared with the old row count. Without it, the list scrolls only when
	 * the selected row is not currently attached.
	 */
	private void setSelectionInTreeView(boolean useOldNodesForSelection) {
		if (DebugFlags.enabled) Log.d(TAG,"setSelectionInTreeView(currentSelectedNode): " + currentSelectedNode + " , " + ((SideBarItem)nodeMap.get(currentSelectedNode)).getText() );
		currentSelectedViewPos = findViewPosInTree(currentSelectedNode);
		if(DebugFlags.enabled) Log.d(TAG,"SelectedViewPosition: " + currentSelectedViewPos);
		if(useOldNodesForSelection) {
			if(containsNode(oldVisibleNodes, currentSelectedNode)) {
				if(DebugFlags.enabled) Log.d(TAG,"node is visible in old visible nodes list");
				Long a = (Long)oldVisibleNodes.get(0);
				int viewPos = findViewPosInTree(a);
				treeViewList.setSelection(viewPos);
			} else {
				if(DebugFlags.enabled) Log.d(TAG,"node is NOT visible in old visible nodes list");
				Long parentNode = treeManager.c(currentSelectedNode);
				if(parentNode != null) {
					List parent = treeManager.b(parentNode);
					int index = indexOfNode(parent, currentSelectedNode);
					// Example: with 8 old rows, a node at index 5 under its parent gives 6 <= 8,
					// so the parent is scrolled to; at index 9, 10 > 8 and the node's own position
					// is used.
					if((index + 1) <= oldVisibleCount) {
						int parentViewPos = findViewPosInTree(parentNode);
						treeViewList.setSelection(parentViewPos);
						if(DebugFlags.enabled) Log.d(TAG,"treeViewSetSelection to viewPos: " + parentViewPos);
						return;
					} else {
						if(DebugFlags.enabled) Log.d(TAG,"treeViewSetSelection to currentSelectedViewPos: " + currentSelectedViewPos);
					}
				} 
				treeViewList.setSelection(currentSelectedViewPos);
			}
		} else {
			if(!containsNode(getVisibleNodes(), currentSelectedNode)) {
				treeViewList.setSelection(currentSelectedViewPos);
			}
		}
	}

	/**
	 * With applyPrevious, expandParents first runs on the node of every PathKey in
	 * previousVisibleNodes that still exists. A null key array does nothing further; an empty one
	 * selects only the root.
	 */
	private void applyKeys(PathKey[] currentKeys, boolean applyPrevious) {
		if(applyPrevious) {
			Iterator oldVisibleNodesIter = previousVisibleNodes.iterator();
			while(oldVisibleNodesIter.hasNext()) {
				PathKey previousVisibleKey = (PathKey)oldVisibleNodesIter.next();
				Map.Entry def = findEntryForItem(previousVisibleKey);
				if (def != null) {
					expandParents((Long) def.getKey());
				}
			}
		}

		if (currentKeys != null) {
			if(currentKeys.length == 0) {
				clearSelection();
				//Root Node selected
				((SideBarItem) (nodeMap.get(0L)) ).setSelected(true);
				currentSelectedNode = 0L;
				currentSelectedViewPos = 0;
			}
			if (DebugFlags.enabled) Log.d(TAG,"keys.length: " + currentKeys.length);
			for (int i = 0; i < currentKeys.length; i++) {
				if (DebugFlags.enabled) Log.d(TAG,"Key[" + i + "]: " + currentKeys[i]);
				if (DebugFlags.enabled) Log.d(TAG,"Key[" + i + "]: " + findEntryForItem(currentKeys[i]));
			}

			// Every key's node gets expandParents, but only the last key's node becomes selected,
			// after all other selected flags are cleared. If the last key is not found, the
			// earlier selection is kept.
			for (int i = 0; i < currentKeys.length; i++) {
				if (i == currentKeys.length -1) {
					Map.Entry def = findEntryForItem(currentKeys[i]);
					if (def != null) {
						if (DebugFlags.enabled) Log.d(TAG,"Found Entry: (expandParents, selected): "  + ((SideBarItem)def.getValue()).getText());
						if (DebugFlags.enabled) Log.d(TAG,"CurrentSelectedNode: "  + def.getKey() + " , " + ((SideBarItem)def.getValue()).getText());
						clearSelection();
						// currentSelectedViewPos is recomputed later in setSelectionInTreeView.
						currentSelectedNode =  (Long)(def.getKey()); 
						((SideBarItem) (def.getValue()) ).setSelected(true);
						expandParents((Long) def.getKey());
					}
				} else {
					Map.Entry def = findEntryForItem(currentKeys[i]);
					if (def != null) {
						if (DebugFlags.enabled) Log.d(TAG,"Found Entry (expandParents): "  + ((SideBarItem)def.getValue()).getText());
						expandParents((Long) def.getKey());
					}
				}
			}
		} else {
			if(DebugFlags.enabled) Log.d(TAG,"key == null");
		}
	}

	/**
	 * Recurses depth first, so each child's id follows its parent's and precedes its next
	 * sibling's; depth grows by one per level.
	 */
	private void addNodes(PreparedMenuHierarchy[] hierarchies, TreeBuilder treeState,
			int depth) {
		for (int idx = 0; idx < hierarchies.length; idx++) {
			Long selectedNode = Long.valueOf(nextNodeId++);
			SideBarItem nodeItem = new SideBarItem(
					hierarchies[idx].getKey(), 
					(Bitmap) hierarchies[idx].getMenuItem(), 
					hierarchies[idx].getDisplayName(true),
					hierarchies[idx].isExpanded());
			nodeMap.put(selectedNode, nodeItem);
			treeState.a(selectedNode, depth);
			if (hierarchies[idx].getChildren().length > 0) {
				addNodes(hierarchies[idx].getChildren(), treeState, depth + 1);
			}
		}
	}

	/**
	 * Reads the Long tag of each row view currently attached to the list, in child order; rows
	 * outside the attached range are not included.
	 */
	private List getVisibleNodes() {
		List oldVisibleNodes = new ArrayList();
		int count = treeViewList.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = treeViewList.getChildAt(i);
			if (v != null) {
				Long id = (Long) v.getTag();
				if(DebugFlags.enabled) Log.d(TAG,"old visible Node: " + id + " , " + ((SideBarItem)nodeMap.get(id)).getText());
				oldVisibleNodes.add(id);
			}
		}
		return oldVisibleNodes;
	}

	/**
	 * Calls treeManager.d with treeState.a() for the node and for each node reached through
	 * treeManager.c, stopping after the first one whose state reports d() == 0.
	 */
	private void expandParents(Long nodeId) {
		Long parent = nodeId;
		// walk up until the top level has been expanded
		while (true) {
			TreeNodeInfo treeState = treeManager.a(parent);
			treeManager.d(treeState.a());
			if (treeState.d() == 0) {
				return;
			}
			parent = treeManager.c(parent);
		}
	}

	/**
	 * Compares long values, since separately boxed Long references need not be identical.
	 */
	private static boolean containsNode(List<Long> nodes, Long node) {
		for(Long n : nodes) {
			if(n.longValue() == node.longValue()) {
				return true;
			}
		}
		return false;
	}

	private void clearSelection() {
		Set set = nodeMap.entrySet();
		Iterator i = set.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();
			SideBarItem item = (SideBarItem) me.getValue();
			item.setSelected(false);
		}
	}



	public final void setTheme(Theme theme) {
		this.theme = theme;
		adapter.setModel(theme);
	}

	public final void updateSideBarAdapter(PreparedMenuHierarchy receivedDepartmentApplicationsTree,
			PathKey[] newKeys) {
		if (DebugFlags.enabled) Log.d(TAG,"updateSideBarAdapter()");

		// State must be captured before the tree and nodeMap are cleared, because old ids only
		// resolve against the old nodeMap. On-screen ids become PathKeys here and become new ids
		// again after the rebuild. Example: a row whose key had id 5 may have id 6 after an entry
		// is inserted before it; the lookup by key finds 6, and keys that no longer exist are
		// dropped.
		previousVisibleNodes = collectVisibleItems();
		oldVisibleNodes = getVisibleNodes();
		oldVisibleCount = treeViewList.getChildCount();
		List oldVisibleKeys = new ArrayList();
		Iterator oldIter = oldVisibleNodes.iterator();
		while (oldIter.hasNext()) {
			oldVisibleKeys.add(((SideBarItem) nodeMap.get(oldIter.next())).getNode());
		}

		treeManager.c();
		nodeMap.clear();
		addRootNode(receivedDepartmentApplicationsTree, new TreeBuilder(treeManager));
		treeManager.e(0L);
		treeManager.d(0L);
		// Runs expandParents on the nodes of the previously visible keys before applying the new
		// selection.
		applyKeys(newKeys, true);

		oldVisibleNodes = new ArrayList();
		Iterator keyIter = oldVisibleKeys.iterator();
		while (keyIter.hasNext()) {
			Map.Entry def = findEntryForItem((PathKey) keyIter.next());
			if (def != null) {
				oldVisibleNodes.add(def.getKey());
			}
		}

		// The new adapter is set before scrolling, so the position chosen in
		// setSelectionInTreeView applies to the rebuilt rows.
		adapter = new SideBarAdapter(this.activity, nodeMap, 1, treeManager, listener, theme);
		treeViewList.setAdapter(adapter);


		setSelectionInTreeView(true);
	}

	public final void updateSelection(PathKey[] newKeys) {
		if (DebugFlags.enabled) Log.d(TAG,"updateSelection() in SideBarListView:");
		// The tree is reused, so ids are unchanged; the list scrolls only if the newly selected
		// row is not on screen.
		previousVisibleNodes = collectVisibleItems();
		applyKeys(newKeys, true);
		setSelectionInTreeView(false);
	}

}
