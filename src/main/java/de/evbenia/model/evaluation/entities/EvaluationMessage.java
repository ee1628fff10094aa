/*
 * Supplies the message keys that the evaluation code reports to the user, one enum constant per
 * problem or text, each holding its key in the field name. Keys are grouped by prefix, and most
 * end in .Msg while the editing texts end in .Text. getKey hands the stored key to the logging
 * layer; for example, EditabilityCheckResult wraps an EvaluationMessage in an I18NMessage together
 * with up to two parameters. showAlways picks out four constants whose messages must be displayed
 * regardless of other settings.
 */
package de.evbenia.model.evaluation.entities;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.IShowAlwaysMessage;

public enum EvaluationMessage implements II18nMsg, IShowAlwaysMessage{

	// EvaluationCover messages
	CannotEvaluate("EvaluationCoverMessages.CannotEvaluate.Msg"),
	CannotCreate("EvaluationCoverMessages.CannotCreate.Msg"),
	CannotDelete("EvaluationCoverMessages.CannotDelete.Msg"),
	LinkingFailed("EvaluationCoverMessages.LinkingFailed.Msg"),
	CannotDrop("EvaluationCoverMessages.CannotDrop.Msg"), 
	CannotCopy("EvaluationCoverMessages.CannotCopy.Msg"), 
	PasteRuleProblems("EvaluationCoverMessages.PasteRuleProblems.Msg"),
	CannotEdit("EvaluationCoverMessages.CannotEdit.Msg"),
	CannotEdit2("EvaluationCoverMessages.CannotEdit2.Msg"),
	WrongPath("EvaluationCoverMessages.WrongPath.Msg"),

	// EvaluationEditingProblems
	InvalidPath("EvaluationEditingProblems.InvalidPath.Msg"),
	/**
	 * Shares its wording with CannotCreate but has its own key under the EvaluationEditingProblems
	 * prefix, so the two can carry different text.
	 */
	CannotCreate2("EvaluationEditingProblems.CannotCreate2.Msg"), 
	NoResultingProperty("EvaluationEditingProblems.NoResultingProperty.Msg"),
	ToManyRelation("EvaluationEditingProblems.ToManyRelation.Msg"),
	NoWritePermission("EvaluationEditingProblems.NoWritePermission.Msg"),
	Protected("EvaluationEditingProblems.Protected.Msg"),
	MultipleCandidates("EvaluationEditingProblems.MultipleCandidates.Msg"),
	// EvaluationEditingProblems if
	LeftIfMustBeRelation("EvaluationEditingProblems.LeftIfMustBeRelation.Msg"),
	RightIfMustBeText("EvaluationEditingProblems.RightIfMustBeText.Msg"),
	IfMustBeEquation("EvaluationEditingProblems.IfMustBeEquation.Msg"),
	IfNotForLineRules("EvaluationEditingProblems.IfNotForLineRules.Msg"), 
	// EvaluationEditingProblems fix value
	FixValueCannotBeCleared("EvaluationEditingProblems.FixValueCannotBeCleared.Msg"),
	FixValueIndexOutOfRange("EvaluationEditingProblems.FixValueIndexOutOfRange.Msg"),
	FixValueNotAMember("EvaluationEditingProblems.FixValueNotAMember.Msg"),
	// further evaluation edit
	CannotCreateAdditionalLineNotEditable("EvaluationEditingProblems.CannotCreateAdditionalLineNotEditable.Msg"),
	CannotCreateAdditionalNotWritable("EvaluationEditingProblems.CannotCreateAdditionalNotWritable.Msg"),
	CannotCreateAdditionalLinesToOne("EvaluationEditingProblems.CannotCreateAdditionalLinesToOne.Msg"),
	PathIsNegative("EvaluationEditingProblems.PathIsNegative.Msg"),
	ControlledPath("EvaluationEditingProblems.ControlledPath.Msg"),
	uniqueElements("EvaluationEditingProblems.uniqueElements.Msg"),
	uniqueElementsContinue("EvaluationEditingProblems.uniqueElementsContinue.Msg"),

	// Evaluation related problems
	NoResultingRelation("EvaluationRelatingProblems.NoResultingRelation.Msg"),
	IntermediateIsNotDependent("EvaluationRelatingProblems.IntermediateIsNotDependent.Msg"), 
	NoCutAllowed("EvaluationRelatingProblems.NoCutAllowed.Msg"), 
	MultipleParentCandidates("EvaluationRelatingProblems.MultipleParentCandidates.Msg"), 
	CircleRelation("EvaluationRelatingProblems.CircleRelation.Msg"), 
	AlreadyContained("EvaluationRelatingProblems.AlreadyContained.Msg"), 
	CannotRelate("EvaluationRelatingProblems.CannotRelate.Msg"),
	CannotRelateBecause("EvaluationRelatingProblems.CannotRelateBecause.Msg"),
	notAMember("EvaluationRelatingProblems.notAMember.Msg"),
	controlledPathsExistMsg("EvaluationRelatingProblems.controlledPathsExistMsg.Msg"),
	controlledPathsMember("EvaluationRelatingProblems.controlledPathsMember.Msg"),
	occursIn("EvaluationRelatingProblems.occursIn.Msg"),
	
	// view level editing
	LineRuleNoBaseAllowed("EvaluationViewLevelProblems.LineRuleNoBaseAllowed.Msg"),
	LineRuleNoResultingType("EvaluationViewLevelProblems.LineRuleNoResultingType.Msg"),
	LineRuleNoFirstRelationFound("EvaluationViewLevelProblems.LineRuleNoFirstRelationFound.Msg"), 
	LineNotEditable("EvaluationViewLevelProblems.LineNotEditable.Msg"), 
	NoLineEditable("EvaluationViewLevelProblems.NoLineEditable.Msg"), 
	NoLineApplicable("EvaluationViewLevelProblems.NoLineApplicable.Msg"), 
	ColumnNotEditable("EvaluationViewLevelProblems.ColumnNotEditable.Msg"), 
	RelationNotEditable("EvaluationViewLevelProblems.RelationNotEditable.Msg"),
	NoFiltersDefined("EvaluationViewLevelProblems.NoFiltersDefined.Msg"), 

	// (only) editing texts
	NotADate("EvaluationTextes.NotADate.Text"), 
	/**
	 * Unlike the constants above, these keys end in .Text rather than .Msg.
	 */
	UniqueNumberExpected("EvaluationTextes.UniqueNumberExpected.Text"), 
	NotANumber("EvaluationTextes.NotANumber.Text"), 
	DIV0("EvaluationTextes.DIV0.Text"), 
	RuleProblem("EvaluationTextes.RuleProblem.Text"), 
	Calculating("EvaluationTextes.Calculating.Text");

	/**
	 * This field holds the resource key, not the constant identifier; Enum.name() still returns
	 * the identifier (for example "CannotEvaluate"), while this field holds
	 * "EvaluationCoverMessages.CannotEvaluate.Msg".
	 */
	public final String name;
	
	/**
	 * Each constant passes its key literally; nothing checks that the key exists in a bundle or
	 * that keys are unique.
	 */
	EvaluationMessage(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		// Returns the stored key unchanged, so a lookup for a constant such as DIV0 uses
		// "EvaluationTextes.DIV0.Text".
		return name;
	}
	

	/* answers whether this message permanently has to be shown to the user nomatter what
	 * the other settings may say */
	@Override
	public boolean showAlways() {
		// Enum constants are singletons, so identity comparison is enough to select
		// controlledPathsExistMsg, uniqueElements, CircleRelation and AlreadyContained; every
		// other constant, including uniqueElementsContinue, returns false here.
		if (this == controlledPathsExistMsg || this == uniqueElements || this == CircleRelation || this == AlreadyContained){
			return true;
		}
		return false;
	}
}
