package app.linkage;

public class NullVisitor {
   public void visit(Identifier2 identifier) throws CodegenException {
   }

   public void visit(VisitableException visitableException) throws CodegenException {
   }

   public void visit(TypedName typedName) throws CodegenException {
   }

   public void visit(NewExpr newExpr) throws CodegenException {
   }

   public void visit(ScopeNode scopeNode) throws CodegenException {
   }

   public void visit(TemplateNode templateNode) throws CodegenException {
   }

   public void visit(ArrayNode arrayNode) throws CodegenException {
   }

   public void visit(FloatLiteral floatLiteral) throws CodegenException {
   }

   public void visit(IntLiteral intLiteral) throws CodegenException {
   }

   public void visit(StringLiteral stringLiteral) throws CodegenException {
   }

   public void visit(IdNode idNode) throws CodegenException {
   }

   public void visit(NamedNode namedNode) throws CodegenException {
   }

   public void visit(StatementNode statementNode) throws CodegenException {
   }

   public void visit(MethodCall methodCall) throws CodegenException {
   }

   public void visit(TreeNode2 treeNode) throws CodegenException {
   }

   public void visit(LabelNode labelNode) throws CodegenException {
   }

   public void visit(Expression expression) throws CodegenException {
   }

   public void visit(Assignment assignment) throws CodegenException {
   }

   public void visit(NodeFactory nodeFactory) throws CodegenException {
   }

   public void visit(ShapeEdge shapeEdge) throws CodegenException {
   }

   public void visit(ConditionalNode conditionalNode) throws CodegenException {
   }

   public void visit(ReturnNode returnNode) throws CodegenException {
   }
}
