/*
 * Reopens a decoded material sidecar only if it still agrees with its decoded shape sidecar and
 * with a freshly built shape plan, and if recompiling that fresh plan reproduces it. reopen first
 * computes the fresh work figure. It then checks the sidecar against the shape sidecar, both
 * against the fresh plan, and the claimed receipt inputs against fresh counts, and only then
 * compiles. Every early rejection returns a plan-less result with
 * SIDECAR_FRESH_COMPILATION_MISMATCH, a detail code, and a receipt built from the fresh input
 * counts. A compile that yields no plan is returned unchanged.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.viewpoint.physical.shape.DecodedViewpointPhysicalShapePlan;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapePlan;

import java.util.Objects;
import java.util.Optional;

public final class ViewpointMaterialIntentPlanReopener {
   /**
    * The public constructor uses a new compiler; the package-private one lets another compiler be
    * supplied.
    */
   private final ViewpointMaterialIntentCompiler compiler;

   public ViewpointMaterialIntentPlanReopener() {
      this(new ViewpointMaterialIntentCompiler());
   }

   ViewpointMaterialIntentPlanReopener(ViewpointMaterialIntentCompiler compiler) {
      this.compiler = Objects.requireNonNull(compiler, "compiler");
   }

   public ViewpointMaterialIntentResult reopen(
      DecodedViewpointMaterialIntentPlan sidecar,
      DecodedViewpointPhysicalShapePlan shapeSidecar,
      ViewpointPhysicalShapePlan freshShapePlan) {
      DecodedViewpointMaterialIntentPlan decodedSidecar =
         Objects.requireNonNull(sidecar, "sidecar");
      DecodedViewpointPhysicalShapePlan decodedShapeSidecar =
         Objects.requireNonNull(shapeSidecar, "shapeSidecar");
      ViewpointPhysicalShapePlan fresh =
         Objects.requireNonNull(freshShapePlan, "freshShape");
      ViewpointMaterialIntentReceipt claimed = decodedSidecar.receipt();
      ViewpointMaterialIntentLimits limits = decodedSidecar.limits();
      long freshWork;
      // An overflow while sizing the fresh plan becomes a mismatch result instead of an escaping
      // ArithmeticException.
      try {
         freshWork = ViewpointMaterialIntentCompiler.requiredWorkUnits(fresh);
      } catch (ArithmeticException overflow) {
         return mismatch(inputReceipt(decodedSidecar, fresh),
            "VIEWPOINT_MATERIAL_FRESH_WORK_OVERFLOW");
      }
      // The binding between the sidecar and its decoded shape sidecar is checked before either is
      // compared with the fresh plan, so a sidecar pair that does not belong together reports
      // SHAPE_SIDECAR_MISMATCH first.
      if (!decodedSidecar.issuedFor(decodedShapeSidecar)
          || !decodedSidecar.shapePlanRootSha256().equals(
             decodedShapeSidecar.planRootSha256())
          || !decodedSidecar.shapeSidecarRootSha256().equals(
             decodedShapeSidecar.sidecarRootSha256())
          || !decodedSidecar.shapeArtifactSha256().equals(
             decodedShapeSidecar.artifactSha256())) {
         return mismatch(inputReceipt(decodedSidecar, fresh),
            "VIEWPOINT_MATERIAL_SHAPE_SIDECAR_MISMATCH");
      }
      if (!decodedSidecar.shapePlanRootSha256().equals(fresh.rootSha256())
          || !decodedShapeSidecar.matches(fresh)) {
         return mismatch(inputReceipt(decodedSidecar, fresh),
            "VIEWPOINT_MATERIAL_FRESH_SHAPE_MISMATCH");
      }
      // The claimed receipt must match fresh values before any compiling is done; for example, a
      // fresh plan with 12 intents against a claimed inputIntents of 11 returns
      // FRESH_INPUT_MISMATCH without calling the compiler.
      if (!decodedSidecar.materialMergePolicyRootSha256()
          .equals(ViewpointMaterialMergePolicy.rootSha256())
          || !claimed.limitsRootSha256().equals(limits.rootSha256())
          || claimed.inputIntents() != fresh.intentCount()
          || claimed.inputSourceMaterials()
          != fresh.receipt().sourceClaimsAttested()
          || claimed.inputActiveSourceMaterials()
          != fresh.receipt().activeClaimsAttested()
          || claimed.inputTransitions()
          != fresh.receipt().transitionIntents()
          || claimed.inputChunks() != fresh.chunkCount()
          || claimed.reservedWorkUnits() != freshWork
          || claimed.workUnits() != freshWork) {
         return mismatch(inputReceipt(decodedSidecar, fresh),
            "VIEWPOINT_MATERIAL_FRESH_INPUT_MISMATCH");
      }

      // Compiles with the sidecar's own limits, which were checked above against the receipt's
      // limits root.
      ViewpointMaterialIntentResult result = compiler.compile(fresh, limits);
      if (result.plan().isEmpty()) return result;
      ViewpointMaterialIntentPlan regenerated = result.plan().orElseThrow();
      // The regenerated plan must be bound to the fresh shape plan and match the sidecar; if not,
      // the result keeps the compile's receipt but drops the plan.
      if (!regenerated.issuedFor(fresh) || !decodedSidecar.matches(regenerated)) {
         return mismatch(result.receipt(),
            "VIEWPOINT_MATERIAL_SIDECAR_FRESH_COMPILATION_MISMATCH");
      }
      return result;
   }

   /**
    * Only the five input counts come from the fresh plan; every output count and both work figures
    * are zero, and the limits root comes from the sidecar.
    */
   private static ViewpointMaterialIntentReceipt inputReceipt(
      DecodedViewpointMaterialIntentPlan sidecar,
      ViewpointPhysicalShapePlan freshShapePlan) {
      return new ViewpointMaterialIntentReceipt(
         freshShapePlan.intentCount(),
         freshShapePlan.receipt().sourceClaimsAttested(),
         freshShapePlan.receipt().activeClaimsAttested(),
         freshShapePlan.receipt().transitionIntents(),
         freshShapePlan.chunkCount(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0L, 0L, sidecar.limits().rootSha256());
   }

   /**
    * The plan is always empty and the detail non-blank, which satisfies the result record's rules
    * for a failure.
    */
   private static ViewpointMaterialIntentResult mismatch(
      ViewpointMaterialIntentReceipt receipt, String detail) {
      return new ViewpointMaterialIntentResult(Optional.empty(),
         ViewpointMaterialIntentFailure.SIDECAR_FRESH_COMPILATION_MISMATCH,
         detail, receipt);
   }
}
