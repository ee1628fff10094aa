package de.evbenia.model.evaluation;

import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.EnvHelper;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestParent {

    /** simple querying of a relationship navigating upwards */
    @Test
    public void testParent() throws EvaluationException, InvalidArgumentException {
        /* prepare context */
        EvaluationContext ctx = ElementHelper.prepareGlobalContext();

        /* introducing a new property 'rel23' */
        PropertyDefinition rel23 = new PropertyDefinition(ElementHelper.td2,"rel23",ElementHelper.td3);
        rel23.setToMany(true);
        TypedElement te3 = ElementHelper.tm3.loadElement(20);

        /* the link between 'tech3' and TE3 ('te3') */
        PropertyHandler.relate(ElementHelper.tech3,rel23,te3,null,true);

        /* prepare context of view queries */
        EvaluationContext viewCtx = new EvaluationContext(ctx,ctx.validationCtx);

        /* initialize root rule */
        ParsedRule rootRule = EnvHelper.createParsedRule(viewCtx,null,"T2");
        // Line rules must be registered before any column rule is parsed. Parsing lineAbove()
        // checks the registered rules for the parent line, as testParent3 shows with its error.
        viewCtx.validationCtx.lineRules.put(rootRule,true);

        /* first child rule  */
        ParsedRule childRule = EnvHelper.createParsedRule(viewCtx,null,"T2.pdk2");
        viewCtx.validationCtx.lineRules.put(childRule,true);

        /* column with 'lineAbove', here we navigate to parent */
        ParsedRule columnRule1 = EnvHelper.createParsedRule(viewCtx,ElementHelper.td2,"lineAbove()");
        ParsedRule columnRule2 = EnvHelper.createParsedRule(viewCtx,ElementHelper.td2,"rel23.lineAbove()");

        /* root selection */
        List<IElement> rootElements = Evaluator.evaluateElement(null,rootRule.path,ctx);

        /* Prepare root context. */
        rootElements.forEach(e -> {
            EvaluationResultSegment seg = (EvaluationResultSegment) e;
            // Root segments get a context built directly on the global context, so they are the
            // top of the line chain.
            seg.lineContext = new EvaluationContext(ctx,ctx.validationCtx,seg);
        });

        // The global fixture holds 21 T2 elements.
        Assert.assertEquals(21,rootElements.size());

        /* let's choose any element from this selection */
        EvaluationResultSegment parent = (EvaluationResultSegment) rootElements.get(15);

        /* determine representation for the child level */
        List<IElement> childElements = Evaluator.evaluateElement(parent,childRule.path,parent.lineContext);

        /* Prepare child context. */
        childElements.forEach(e -> {
            EvaluationResultSegment seg = (EvaluationResultSegment) e;
            // Each child context is chained to its parent's lineContext. This chain is what
            // lineAbove() walks, so building it from ctx would drop the parent line.
            seg.lineContext = new EvaluationContext(parent.lineContext,parent.lineContext.validationCtx,seg);
        });

        Assert.assertEquals(2,childElements.size());

        /* at this point we diverge from the original hierarchy */
        EvaluationResultSegment child1 = (EvaluationResultSegment) childElements.get(1);

        /* evaluate the child rule once more for the next level */
        List<IElement> child2Elements = Evaluator.evaluateElement(child1,childRule.path,ctx);

        /* Prepare child context. */
        child2Elements.forEach(e -> {
            EvaluationResultSegment seg = (EvaluationResultSegment) e;
            // child1.lineContext was assigned by the loop over childElements. Without that loop,
            // reading validationCtx here would throw a NullPointerException.
            seg.lineContext = new EvaluationContext(child1.lineContext,child1.lineContext.validationCtx,seg);
        });

        // 'T2.pdk2' is applied again to tech2, one level deeper, and yields a single line.
        Assert.assertEquals(1,child2Elements.size());

        /* this element is used to evaluate the column rules */
        EvaluationResultSegment child2 = (EvaluationResultSegment) child2Elements.get(0);

        /* now evaluate given entry against column rule 1 -> lineAbove() */
        List<IElement> columnElements = Evaluator.evaluateElement(child2,columnRule1.path,ctx);

        // From the second-level line the parent is tech2 (child1's element), not the root element
        // tepa1.
        Assert.assertEquals(1,columnElements.size());
        Assert.assertEquals(ElementHelper.tech2,columnElements.get(0).getValue());

        /* now evaluate given entry against column rule 2 -> rel23.lineAbove() */
        List<IElement> columnElements2 = Evaluator.evaluateElement(child2,columnRule2.path,ctx);

        // Same result as the plain lineAbove() above: the rel23 step does not move the line, so
        // both rules land on child2's parent line, tech2.
        Assert.assertEquals(1,columnElements2.size());
        Assert.assertEquals(ElementHelper.tech2,columnElements2.get(0).getValue());
    }

    /** deeper testing of hierarchy navigation */
    @Test
    public void testParent2() throws EvaluationException, InvalidArgumentException {
        /* prepare context */
        EvaluationContext ctx = ElementHelper.prepareGlobalContext();

        /* Introducing a new property 'rel23' */
        PropertyDefinition rel23 = new PropertyDefinition(ElementHelper.td2,"rel23",ElementHelper.td3);
        rel23.setToMany(true);
        TypedElement te3 = ElementHelper.tm3.loadElement(20);

        /* The link between TE2 ('tech2') and TE3 ('te3') */
        PropertyHandler.relate(ElementHelper.tech2,rel23,te3,null,true);

        /* introducing a new property 'relk3' */
        PropertyDefinition relk3 = new PropertyDefinition(ElementHelper.td3,"relk3",ElementHelper.td3);
        rel23.setToMany(true);
        // te33 becomes the third level, reached from te3 via relk3.
        TypedElement te33 = ElementHelper.tm3.loadElement(21);

        /* the link between TE3 ('te3') and TE3 ('te33') */
        PropertyHandler.relate(te3,relk3,te33,null,true);

        /* prepare context of view queries */
        EvaluationContext viewCtx = new EvaluationContext(ctx,ctx.validationCtx);

        /* initialize root rule */
        ParsedRule rootRule = EnvHelper.createParsedRule(viewCtx,null,"T2");
        // The root rule 'T2' and 'T2.pdk2' both yield T2 lines, yet lineAbove() on td2 parses
        // without error here, unlike the two competing child rules in testParent3.
        viewCtx.validationCtx.lineRules.put(rootRule,true);

        /* first child rule  */
        ParsedRule childRule1 = EnvHelper.createParsedRule(viewCtx,null,"T2.pdk2");
        viewCtx.validationCtx.lineRules.put(childRule1,true);

        /* second child rule  */
        ParsedRule childRule2 = EnvHelper.createParsedRule(viewCtx,null,"T2.rel23");
        viewCtx.validationCtx.lineRules.put(childRule2,true);

        /* third child rule  */
        ParsedRule childRule3 = EnvHelper.createParsedRule(viewCtx,null,"T3.relk3");
        // Gives T3 lines under te3 their own line rule, so lineAbove() on td3 has a parent line to
        // resolve to.
        viewCtx.validationCtx.lineRules.put(childRule3,true);

        /* the column rules only reflect the relativity */
        ParsedRule columnRule1 = EnvHelper.createParsedRule(viewCtx,ElementHelper.td2,"lineAbove()");
        ParsedRule columnRule2 = EnvHelper.createParsedRule(viewCtx,ElementHelper.td3,"lineAbove()");

        /* root selection */
        List<IElement> rootElements = Evaluator.evaluateElement(null,rootRule.path,ctx);

        /* Prepare root context. */
        rootElements.forEach(e -> {
            EvaluationResultSegment seg = (EvaluationResultSegment) e;
            seg.lineContext = new EvaluationContext(ctx,ctx.validationCtx,seg);
        });

        Assert.assertEquals(21,rootElements.size());

        /* let's choose any element from this selection */
        EvaluationResultSegment parent = (EvaluationResultSegment) rootElements.get(15);
        // Pins index 15 to tepa1, which later receives pdi2 = 222.
        Assert.assertEquals(ElementHelper.tepa1,parent.getTypedElement());

        /* determine representation for the child level */
        List<IElement> childElements = Evaluator.evaluateElement(parent,childRule1.path,parent.lineContext);

        /* Prepare child context. */
        childElements.forEach(e -> {
            EvaluationResultSegment seg = (EvaluationResultSegment) e;
            seg.lineContext = new EvaluationContext(parent.lineContext,parent.lineContext.validationCtx,seg);
        });

        Assert.assertEquals(2,childElements.size());

        /* at this point we diverge from the original hierarchy */
        EvaluationResultSegment child1 = (EvaluationResultSegment) childElements.get(1);
        // Index 1 of tepa1's pdk2 children is tech2, the element rel23 was attached to.
        Assert.assertEquals(ElementHelper.tech2,child1.getTypedElement());

        /* evaluate given entry against child rule 2 -> T2.rel23 */
        List<IElement> child2Elements = Evaluator.evaluateElement(child1,childRule2.path,ctx);

        /* Prepare child context. */
        child2Elements.forEach(e -> {
            EvaluationResultSegment seg = (EvaluationResultSegment) e;
            seg.lineContext = new EvaluationContext(child1.lineContext,child1.lineContext.validationCtx,seg);
        });

        Assert.assertEquals(1,child2Elements.size());

        /* this element is the parent of the third level */
        EvaluationResultSegment child2 = (EvaluationResultSegment) child2Elements.get(0);
        Assert.assertEquals(te3,child2.getTypedElement());

        /* evaluate given entry against child rule 3 -> T3.relk3 */
        List<IElement> child3Elements = Evaluator.evaluateElement(child2,childRule3.path,ctx);

        /* Prepare child context. */
        child3Elements.forEach(e -> {
            EvaluationResultSegment seg = (EvaluationResultSegment) e;
            seg.lineContext = new EvaluationContext(child2.lineContext,child2.lineContext.validationCtx,seg);
        });

        Assert.assertEquals(1,child3Elements.size());

        /* this element is used to evaluate the column rules */
        EvaluationResultSegment child3 = (EvaluationResultSegment) child3Elements.get(0);
        Assert.assertEquals(te33,child3.getTypedElement());

        /* now evaluate given entries against column rule 1 -> lineAbove() */
        List<IElement> columnElements = Evaluator.evaluateElement(child1,columnRule1.path,ctx);

        // Evaluated on child1 (tech2), the parent line is the root line tepa1.
        Assert.assertEquals(1,columnElements.size());
        Assert.assertEquals(ElementHelper.tepa1,columnElements.get(0).getValue());

        /* now evaluate given entry against column rule 2 -> lineAbove() */
        List<IElement> columnElements2 = Evaluator.evaluateElement(child3,columnRule2.path,ctx);

        Assert.assertEquals(1,columnElements2.size());
        // child3 was produced by the 'T3.relk3' line rule under child2, so its parent line is te3.
        Assert.assertEquals(te3,columnElements2.get(0).getValue());


        /* now we make sure that full parent path is there */

        /* column rule with 'lineAbove.property', here we navigate to a parent's property */
        ParsedRule columnRule11 = EnvHelper.createParsedRule(viewCtx,ElementHelper.td2,"lineAbove().pdi2");
        ParsedRule columnRule21 = EnvHelper.createParsedRule(viewCtx,ElementHelper.td3,"lineAbove().pdi3");

        /* we set some values that will be fetched later */
        PropertyHandler.setFieldEntry(ElementHelper.tepa1,ElementHelper.pdi2,ElementHelper.pdi2.adaptValue(222));
        PropertyHandler.setFieldEntry(te3,ElementHelper.pdi3,ElementHelper.pdi3.adaptValue(333));

        /* now evaluate given entry against column rule 11 -> lineAbove().pdi2 */
        List<IElement> columnElements3 = Evaluator.evaluateElement(child1,columnRule11.path,ctx);

        Assert.assertEquals(1,columnElements3.size());
        Assert.assertEquals(222,columnElements3.get(0).getValue());

        /* now evaluate given entry against column rule 21 -> lineAbove().pdi3 */
        List<IElement> columnElements4 = Evaluator.evaluateElement(child3,columnRule21.path,ctx);

        Assert.assertEquals(1,columnElements4.size());
        Assert.assertEquals(333,columnElements4.get(0).getValue());

        /* let's go deeper */
        ParsedRule columnRule23 = EnvHelper.createParsedRule(viewCtx,ElementHelper.td2,"rel23.lineAbove().pdi2");
        // Combining a property step with lineAbove() and a further property must parse without
        // errors.
        Assert.assertTrue(columnRule23.errors.isEmpty());

        /* we set some values that will be fetched later */
        PropertyHandler.setFieldEntry(ElementHelper.tepa1,ElementHelper.pdi2,ElementHelper.pdi2.adaptValue(222));
        PropertyHandler.setFieldEntry(te3,ElementHelper.pdi3,ElementHelper.pdi3.adaptValue(333));

        /* now evaluate given entry against column rule 23 -> rel23.lineAbove().pdi2 */
        List<IElement> columnElements5 = Evaluator.evaluateElement(child1,columnRule23.path,ctx);

        // rel23 leads from tech2 to te3, yet the result is still tepa1's 222. lineAbove() after a
        // property step resolves against the evaluated line, not against the element reached by
        // rel23.
        Assert.assertEquals(1,columnElements5.size());
        Assert.assertEquals(222,columnElements5.get(0).getValue());
    }

    /**
     * Checks that 'lineAbove()' on T2 is rejected when more than one line rule
     * ('T1.rel12' and 'T2.pdk2') could provide the parent line.
     */
    @Test
    public void testParent3() {
        /* prepare context */
        EvaluationContext ctx = ElementHelper.prepareGlobalContext();

        /* introducing a new property 'rel12' */
        PropertyDefinition rel12 = new PropertyDefinition(ElementHelper.td1,"rel12",ElementHelper.td2);
        // rel12 is to-many from td1 to td2, so 'T1.rel12' can supply T2 lines alongside 'T2.pdk2'.
        rel12.setToMany(true);

        /* prepare context of view queries */
        EvaluationContext viewCtx = new EvaluationContext(ctx,ctx.validationCtx);

        /* initialize root rule */
        ParsedRule rootRule = EnvHelper.createParsedRule(viewCtx,null,"T1");
        viewCtx.validationCtx.lineRules.put(rootRule,true);

        /* first child rule  */
        ParsedRule childRule1 = EnvHelper.createParsedRule(viewCtx,null,"T1.rel12");
        viewCtx.validationCtx.lineRules.put(childRule1,true);

        /* second child rule  */
        ParsedRule childRule2 = EnvHelper.createParsedRule(viewCtx,null,"T2.pdk2");
        viewCtx.validationCtx.lineRules.put(childRule2,true);

        /* column with 'lineAbove', here we navigate to parent */
        ParsedRule pRule = EnvHelper.createParsedRule(viewCtx,ElementHelper.td2,"lineAbove()");

        /* a validation error has arised */
        Assert.assertTrue(pRule.hasErrors());

        List<RulePartition> errors = pRule.errors;
        Assert.assertEquals(1,errors.size());
        // Two child line rules (T1.rel12 and T2.pdk2) both produce T2 lines, so the parent line of
        // a T2 row is ambiguous. Parsing reports exactly this one error instead of choosing a
        // rule.
        Assert.assertEquals(ValidationError.PARENT_LINE_MULTIPLE_CANDIDATES,errors.get(0).error);
    }

    /**
     * Navigates to a parent's property below the line rule 'T1.rel13_rm'.
     */
    @Test
    public void testParent4() throws EvaluationException, InvalidArgumentException {
        /* prepare context */
        EvaluationContext ctx = ElementHelper.prepareGlobalContext();

        TypedElement te31 = ElementHelper.tm1.loadElement(100);

        /* relate 'tei3_6' with the new element via 'rel31_rm' */
        PropertyHandler.relate(ElementHelper.tei3_6,ElementHelper.rel31_rm,te31,null,true);

        /* set textual entry */
        PropertyHandler.setFieldEntry(te31,ElementHelper.pds1,ElementHelper.pds1.adaptValue("2ter String"));

        /* prepare context of view queries */
        EvaluationContext viewCtx = new EvaluationContext(ctx,ctx.validationCtx);

        /* initialize root rule */
        ParsedRule rootRule = EnvHelper.createParsedRule(viewCtx,null,"T1");
        viewCtx.validationCtx.lineRules.put(rootRule,true);

        /* first child rule  */
        ParsedRule childRule1 = EnvHelper.createParsedRule(viewCtx,null,"T1.rel13_rm");
        viewCtx.validationCtx.lineRules.put(childRule1,true);

        /* root selection */
        List<IElement> rootElements = Evaluator.evaluateElement(null,rootRule.path,ctx);

        /* Prepare root context. */
        rootElements.forEach(e -> {
            EvaluationResultSegment seg = (EvaluationResultSegment) e;
            seg.lineContext = new EvaluationContext(ctx,ctx.validationCtx,seg);
        });

        // The fixture holds 5 T1 elements; index 2 is tes1_2.
        Assert.assertEquals(5,rootElements.size());

        /* let's choose any element from this selection */
        EvaluationResultSegment parent = (EvaluationResultSegment) rootElements.get(2);
        Assert.assertEquals(ElementHelper.tes1_2,parent.getTypedElement());

        /* determine representation for the child level */
        List<IElement> childElements = Evaluator.evaluateElement(parent,childRule1.path,parent.lineContext);

        /* prepare child context */
        childElements.forEach(e -> {
            EvaluationResultSegment seg = (EvaluationResultSegment) e;
            seg.lineContext = new EvaluationContext(parent.lineContext,parent.lineContext.validationCtx,seg);
        });

        // tes1_2 has 4 children via rel13_rm; index 2 is tei3_6, the element linked to te31.
        Assert.assertEquals(4,childElements.size());

        /* at this point we diverge from the original hierarchy */
        EvaluationResultSegment child1 = (EvaluationResultSegment) childElements.get(2);
        Assert.assertEquals(ElementHelper.tei3_6,child1.getTypedElement());

        /* let's ensure that the relationship exists */
        List<TypedElement> reverse = PropertyHandler.getRelatedAsList(ElementHelper.tei3_6,ElementHelper.rel31_rm);

        // The relation lists the fixture link to tes1_2 first and the new link to te31 second, so
        // tei3_6 now has two possible T1 owners.
        Assert.assertEquals(2,reverse.size());
        Assert.assertEquals(ElementHelper.tes1_2,reverse.get(0));
        Assert.assertEquals(te31,reverse.get(1));

        /* column with 'lineAbove.property', here we navigate to a parent's property */
        ParsedRule columnRule = EnvHelper.createParsedRule(viewCtx,ElementHelper.td3,"lineAbove().pds1");
        // Evaluated with child1's own line context, which is chained to the root segment tes1_2.
        List<IElement> columnElements = Evaluator.evaluateElement(child1,columnRule.path,child1.lineContext);

        Assert.assertEquals(1,columnElements.size());

        EvaluationResultSegment col1 = (EvaluationResultSegment) columnElements.get(0);

        // Expects the fixture value of tes1_2, not the "2ter String" set on te31. So lineAbove()
        // follows the line hierarchy to the segment it was evaluated under, even though tei3_6
        // reaches two T1 elements via rel31_rm.
        Assert.assertEquals("string4",col1.getValue());
    }
}
