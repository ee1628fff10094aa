package de.evbenia.core.text.managed;

import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.constants.RGB;

import java.util.List;
import java.util.Map;

/**
 * Proposes completions while a managed text is typed.
 */
public interface IProposalManager {

	/**
	 * @param p the partition at the caret
	 * @param caret the caret position within the partition
	 * @return whether the proposals must be calculated anew
	 */
	boolean needCalculation(IPartition p, int caret);

	/**
	 * Calculates the proposals for a position.
	 *
	 * @param p the partition at the position
	 * @param pos the position within the partition
	 */
	void calculateProposals(IPartition p, int pos);

	/**
	 * @param filter the text typed so far
	 * @return the proposals that fit the filter
	 */
	List<MenuElement> getFilteredProposals(String filter);

	/**
	 * Applies a selected proposal to the text.
	 *
	 * @param selected the proposal
	 * @return the new caret position
	 */
	int processProposal(MenuElement selected);

	/**
	 * @return the element selected by the last proposal
	 */
	Object getSelectedElement();

	/**
	 * @return the colours of the proposals by colour key
	 */
	Map<String, RGB> getColorMap();
}
