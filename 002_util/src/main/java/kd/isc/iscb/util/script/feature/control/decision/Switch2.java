/*
 * Builds the "switch2" construct from a statement whose operands are a target followed by a block.
 * Each sub-statement of the block must be a single-entry map literal of the form "condition :
 * statement;". parseCandidates turns these, in order, into key/value pairs. The pairs are handed
 * to Switch2Evaluator together with the target and the source line.
 */
package kd.isc.iscb.util.script.feature.control.decision;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.analyzer.expr.MapConstructor;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.LiteralBuilder;
import kd.isc.iscb.util.script.core.NotExpression;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.StatementBuilder;
import kd.isc.iscb.util.script.core.StatementEnd;
import kd.isc.iscb.util.script.core.StatementStart;
import kd.isc.iscb.util.script.statement.Block;

public class Switch2 implements Constructor, StatementStart, StatementEnd, NotExpression {

   @Override
   public Object analyze(Statement statement, Position pos) throws ScriptException {
      // Operand 1 must be a Block, otherwise the cast throws; operand 0 is the switch target.
      Block block = (Block)pos.getOperand(statement, 1);
      List<Pair<Object, Object>> items = parseCandidates(block);
      Object target = pos.getOperand(statement, 0);
      return new Switch2Evaluator(target, items, statement.line());
   }

   static List<Pair<Object, Object>> parseCandidates(Statement block) {
      // The list is presized to the block length because every element yields exactly one pair.
      List<Pair<Object, Object>> items = new ArrayList<Pair<Object, Object>>(block.length());
      for (int i = 0; i < block.length(); i++) {
         MapConstructor map = (MapConstructor)block.get(i);
         // An entry with zero or several pairs is rejected, for example two conditions written
         // without a separating semicolon.
         if (map.size() != 1) {
            throw new IscBizException(ResManager.loadKDString("子语句的语法是“条件 : 语句;”, 必须用分号（;）结尾。", "Switch2_0", "isc-iscb-util", new Object[0]));
         }
         Object key = map.getKey(0);
         Object value = map.getValue(0);
         items.add(new Pair<Object, Object>(key, value));
      }
      return items;
   }

   public String name() {
      return "switch2";
   }

   public String toString() {
      return "switch2";
   }

   /**
    * Neither a statement builder nor a literal builder is supplied; the construct is handled only
    * through analyze.
    */
   public StatementBuilder getStatementBuilder() {
      return null;
   }

   public LiteralBuilder getLiteralBuilder() {
      return null;
   }
}
