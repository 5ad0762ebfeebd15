/*
 * Singleton keyword "try". While a statement is being built, it captures the block after the
 * keyword as a TryPart. TryCatchFinallyAnalyzer later finds that TryPart and combines it with the
 * catch and finally parts that follow it.
 */
package kd.isc.iscb.util.script.feature.control.err;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.LiteralBuilder;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.StatementBuilder;
import kd.isc.iscb.util.script.core.StatementEnd;
import kd.isc.iscb.util.script.core.StatementStart;
import kd.isc.iscb.util.script.core.StopAnalyzeElements;
import kd.isc.iscb.util.script.statement.Block;

public class Try implements Constructor, StatementStart, StatementEnd, StopAnalyzeElements {

   public static final Constructor KEYWORD = new Try();

   /**
    * The constructor is private, so KEYWORD is the only instance.
    */
   private Try() {
   }

   public String toString() {
      return this.name();
   }

   public String name() {
      return "try";
   }

   public StatementBuilder getStatementBuilder() {
      return new StatementBuilder() {

         @Override
         public Object build(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator, List<Object> elements, boolean isBlock) throws ScriptException {
            // The element at index 1 must be the Block that follows the keyword, otherwise the
            // cast throws.
            Block body = (Block)elements.get(1);
            return new TryPart(body);
         }
      };
   }

   public LiteralBuilder getLiteralBuilder() {
      return null;
   }

   @Override
   public Object analyze(Statement s, Position pos) throws ScriptException {
      String message = String.format(ResManager.loadKDString("此方法不应该被调用，请将脚本提交给集成云分析原因并获取处理办法。语句：%1$s；位置：%2$s；行号：%3$s", "Try_3", "isc-iscb-util", new Object[0]), s, pos, s.line());
      throw new UnsupportedOperationException(message);
   }

}
