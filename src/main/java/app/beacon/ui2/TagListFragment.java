package app.beacon.ui2;

import app.beacon.Device;
import app.beacon.Device.TagStatus;
import app.res.ColorRes;
import app.res.StringRes;
import app.selection.ListAdapter;
import app.selection.ProgressListAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmeno.naologger.views.ViewHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagListFragment<T extends Device>
		extends Fragment {
	public QualityTabsFragment host;
	private ListAdapter tagAdapter;
	private String buttonLabel;
	private List<Device> tags;
	private RecyclerView recyclerView;

	/**
	 * The button is wired only when more than one entry is selected, so this pop never empties the
	 * list.
	 */
	private void removeLastTag(View v) {
		ProgressListAdapter.getSelectedList().remove(ProgressListAdapter.getSelectedList().size()-1);
		host.scheduleDefaultPage();
	}

	public TagListFragment() {
	}

	public static TagListFragment newInstance(QualityTabsFragment host, String buttonLabel) {
		TagListFragment fragment = new TagListFragment();
		fragment.host = host;
		fragment.buttonLabel = buttonLabel;

		return fragment;
	}


	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(ColorRes.listLayout, container, false);
	}

	/**
	 * Sorts the caller's list in place, so it must be mutable. It must be called before the view
	 * is created, because onViewCreated reads tags.size().
	 */
	public void setTags(List tags) {
		this.tags = tags;
		Collections.sort(this.tags, new TagComparator());
	}

	// Errors first, then valid tags, then by name
	public static class TagComparator
			implements Comparator<Device> {
		@Override
		public int compare(
				Device a,
				Device b) {
			return compareTags(a,b);
		}

		public int compareTags(
				Device a,
				Device b) {
			// Order is ERROR, then VALID, then any other status, and name within the same status.
			// For example, {VALID "b", ERROR "z", other "a"} sorts to z, b, a.
			if (a.getStatus()!=b.getStatus()) {
				if (a.getStatus()== TagStatus.ERROR) return -1;
				if (b.getStatus()== TagStatus.ERROR) return 1;
				if (a.getStatus()== TagStatus.VALID) return -1;
				if (b.getStatus()== TagStatus.VALID) return 1;
			}
				return a.getName().compareTo(b.getName());
		}
	}

	/**
	 * Moves each listed item to its sorted position. contains uses equals against the long item
	 * id, so sortedTag must hold Long values; Integer ids never match.
	 */
	public void reorderTags(List sortedTag) {
		if (tagAdapter != null) {
			List<Device> tags = null;
			// Locks on the adapter's own item list. Other code changing that list must hold the
			// same lock.
			synchronized (tags = tagAdapter.getItems()) {
				List<Device> currentTags = tagAdapter.getItems();

				for (int i = 0;i < tagAdapter.getItemCount();i++) {
					if (!sortedTag.contains(tagAdapter.getItemId(i)))
						 continue;

					// The sorted copy is rebuilt on every pass because earlier moves have already
					// changed currentTags.
					List<Device> sortedTags = new ArrayList<>(currentTags);
					Collections.sort(sortedTags, new TagComparator());

					int newIndex = sortedTags.indexOf(currentTags.get(i));
					boolean visible = false;

					// If reading the layout range throws, visible stays false and the item is
					// still moved, just without the m and n calls.
					try {
						LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
						int first = layoutManager.e2();
						int last = layoutManager.g2();
						// An item counts as visible if either its old or its new index lies
						// between first and last inclusive.
						visible = i >=first&&i <=last||newIndex >=first&&newIndex <=last;
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (visible)
						tagAdapter.m(i);
					if (i != newIndex) {
						Device tag = currentTags.remove(i);
						currentTags.add(newIndex, tag);
						if (visible)
							tagAdapter.n(i, newIndex);
					}
				}
			}
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button actionButton = view.findViewById(StringRes.backButton);
		actionButton.setText(buttonLabel);

		tagAdapter = new ListAdapter(tags, new ViewHost() {
			@Override
			public Context getHostContext() {
					return TagListFragment.this.E();
			}

			@Override
			public void onSelectionChanged() {

			}
		});
		// The back button is shown only when popping leaves at least one selection.
		if (ProgressListAdapter.getSelectedList().size() > 1) {
			actionButton.setOnClickListener(this::removeLastTag);
		}
		else {
			actionButton.setVisibility(View.GONE);
		}

		TextView boxCountText = view.findViewById(StringRes.itemCountText);
		boxCountText.setText(tags.size()+" tags");


		recyclerView = view.findViewById(StringRes.itemList);
		recyclerView.setLayoutManager(new LinearLayoutManager(K()));
		recyclerView.setAdapter(tagAdapter);

	}
}
