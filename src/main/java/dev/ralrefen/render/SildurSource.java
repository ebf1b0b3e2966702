/*
 * Recognises one exact shader pack by fixed SHA-256 digests and rewrites its GLSL line by line for
 * jittered, scaled rendering. Each rewrite matches a whole trimmed line exactly, so a line that
 * differs at all is left untouched, and replaced lines lose their indentation. The two-argument
 * temporal applies the general replacements first. It then adds jitter-aware uniforms and code to
 * composite.vsh or final.fsh only, and skips a file whose marker uniform is already present.
 */
package dev.ralrefen.render;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/** Identity-checked Sildur's source repairs for scaled rendering. */
final class SildurSource {
  private SildurSource() {
  }

  static boolean matches(Path shaders) {
    // A pack must pass ComplementarySource.matches with this one-entry table before its settings
    // file is hashed.
    if (!ComplementarySource.matches(shaders,
        Map.of(43, "4b0df31a5e15e6d7d0285c9267f67253831a0347c4998ff83f0526f5763b6a76"))) {
      return false;
    }
    try {
      // Hashes the whole settings file, which must equal the fixed digest exactly; a read failure
      // or a missing algorithm counts as no match.
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(Files.readAllBytes(shaders.resolve("shaders.settings")));
      return "4f194145f9bff973855655c6f322c460bf28db37370b0606e0c41c5fe6d543f2"
          .equals(HexFormat.of().formatHex(digest));
    } catch (IOException | NoSuchAlgorithmException ex) {
      return false;
    }
  }

  static List<String> temporal(List<String> expanded) {
    return expanded.stream().map(line -> switch (line.trim()) {
      // Uses the full inverse projection instead of its diagonal plus translation, so off-diagonal
      // projection terms are no longer dropped.
      case "vec4 fragposition = iProjDiag * p3.xyzz + gbufferProjectionInverse[3];" ->
          "vec4 fragposition = gbufferProjectionInverse * vec4(p3, 1.0);";
      case "#define  projMAD(m, v) (diagonal3(m) * (v) + (m)[3].xyz)" ->
          "#define projMAD(m, v) ((m) * vec4((v), 1.0)).xyz";
      // Removes the pack's own per-frame offset, so only the jitter supplied from outside shifts
      // the raster.
      case "gl_Position.xy += offsets[framemod8] * gl_Position.w*texelSize;" ->
          "// RALREFEN supplies raster jitter.";
      // Replaces the history blend with the current color, so the pack's own temporal accumulation
      // no longer runs.
      case "return mix(finalcAcc,albedoCurrent0,clamp(BLEND_FACTOR*lumDiff2+rej+isclamped*ANTI_GHOSTING+0.01,0.0,1.0));" ->
          "return albedoCurrent0;";
      // Divides by the previous projection's w instead of assuming that w equals -z.
      case "return projMAD(gbufferPreviousProjection, viewSpacePosition) / -viewSpacePosition.z * 0.5 + 0.5;" ->
          "return projMAD(gbufferPreviousProjection, viewSpacePosition) / (gbufferPreviousProjection * vec4(viewSpacePosition, 1.0)).w * 0.5 + 0.5;";
      default -> line;
    }).toList();
  }

  /** Patches composite.vsh and final.fsh for jittered scaled rendering and hand masking. */
  static List<String> temporal(String programPath, List<String> expanded) {
    List<String> source = temporal(expanded);
    if (programPath.equals("composite.vsh") || programPath.endsWith("/composite.vsh")) {
      // The marker check stops a second pass from inserting the code twice.
      if (source.contains("uniform vec4 ralrefenJitterUv;")) return source;
      ArrayList<String> result = new ArrayList<>();
      for (String line : source) {
        if (line.trim().equals("varying vec2 lightPos;")) {
          result.add("uniform vec4 ralrefenJitterUv;");
        }
        if (line.trim().equals("vec4 tpos = vec4(sunPosition,1.0)*gbufferProjection;")) {
          result.add("mat4 ralrefenBaseProjection = gbufferProjection;");
          // mat4 indexing selects columns, so each column's xy loses twice the jitter UV times
          // that column's w entry. Clip xy then drops 2 * jitter * w, which is the jitter's shift
          // in NDC. For example, a jitter x of 0.001 is a 0.002 NDC shift.
          for (int column = 0; column < 4; column++) {
            // Removes the jitter offset from each projection column.
            result.add("ralrefenBaseProjection[" + column + "].xy -= 2.0 * ralrefenJitterUv.xy * ralrefenBaseProjection[" + column + "].w;");
          }
          result.add("vec4 tpos = vec4(sunPosition,1.0)*ralrefenBaseProjection;");
        } else if (line.trim().equals("lightPos = pos1*0.5+0.5;")) {
          result.add("lightPos = pos1*0.5+0.5 + ralrefenJitterUv.xy;");
        } else {
          result.add(line);
        }
      }
      return List.copyOf(result);
    }
    // By operator precedence this reads as "not final.fsh, or already patched"; either case
    // returns the source unchanged.
    if (!programPath.equals("final.fsh") && !programPath.endsWith("/final.fsh")
        || source.contains("uniform vec2 ralrefenRenderSize;")) {
      return source;
    }
    ArrayList<String> result = new ArrayList<>();
    for (String line : source) {
      // The helpers are inserted before the depthtex0 uniform line, and the tab is part of the
      // match.
      if (line.trim().equals("uniform sampler2D depthtex0;\t//everything")) {
        // ralrefenSpatialCoverage checks the 3x3 render texels around a point for colortex0 red above
        // 0. ralrefenDepthUv skips the jitter shift where that holds and snaps to a render texel
        // center. Example: width 960, u 0.5, jitter 0.0004: 0.5004 * 960 = 480.38, floor 480,
        // result 480.5 / 960 ≈ 0.50052.
        result.addAll(List.of(
            "uniform vec2 ralrefenRenderSize;",
            "uniform vec4 ralrefenJitterUv;",
            "uniform bool ralrefenHistoryValid;",
            "uniform sampler2D colortex0; // RALREFEN measured R hand coverage, final-only binding.",
            "uniform bool ralrefenHasHandMask;",
            "bool ralrefenSpatialCoverage(vec2 displayUv) {",
            "    if (!ralrefenHasHandMask) return false;",
            "    vec2 pixel = floor(displayUv * ralrefenRenderSize);",
            "    for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) {",
            "        vec2 p = clamp(pixel + vec2(float(x), float(y)), vec2(0.0), ralrefenRenderSize - vec2(1.0));",
            "        if (texture2D(colortex0, (p + vec2(0.5)) / ralrefenRenderSize).r > 0.0) return true;",
            "    }",
            "    return false;",
            "}",
            "vec2 ralrefenDepthUv(vec2 displayUv) {",
            "    vec2 shift = ralrefenSpatialCoverage(displayUv) ? vec2(0.0) : ralrefenJitterUv.xy;",
            "    vec2 pixel = floor((displayUv + shift) * ralrefenRenderSize);",
            "    return (clamp(pixel, vec2(0.0), ralrefenRenderSize - vec2(1.0)) + vec2(0.5)) / ralrefenRenderSize;",
            "}"));
      }
      // Declares velocity as zero first, so everything from here through the velocity assignment
      // runs only when ralrefenHistoryValid is set.
      if (line.trim().equals("vec4 currentPosition = vec4(texcoord.xy, depth1, 1.0)*2.0-1.0;")) {
        result.add("vec2 velocity = vec2(0.0);");
        result.add("if (ralrefenHistoryValid) {");
      }
      if (line.trim().equals("vec2 velocity = (currentPosition - previousPosition).st * MB_strength;")) {
        // These lines must come before the velocity line. The current position loses the xy jitter
        // pair and the previous position loses the zw pair.
        result.add("currentPosition.xy -= 2.0 * ralrefenJitterUv.xy;");
        result.add("previousPosition.xy -= 2.0 * ralrefenJitterUv.zw;");
      }
      result.add(switch (line.trim()) {
        case "vec4 currentPosition = vec4(texcoord.xy, depth1, 1.0)*2.0-1.0;" ->
            "vec4 currentPosition = vec4(ralrefenDepthUv(texcoord.xy), depth1, 1.0)*2.0-1.0;";
        // Assigns rather than declares, because velocity is already declared before the if block.
        case "vec2 velocity = (currentPosition - previousPosition).st * MB_strength;" ->
            "velocity = (currentPosition - previousPosition).st * MB_strength;";
        case "float depth0 = texture2D(depthtex0, texcoord.xy).x;" ->
            "float depth0 = texture2D(depthtex0, ralrefenDepthUv(texcoord.xy)).x;";
        case "float depth1 = texture2D(depthtex1, texcoord.xy).x;" ->
            "float depth1 = texture2D(depthtex1, ralrefenDepthUv(texcoord.xy)).x;";
        case "float depth2 = texture2D(depthtex2, texcoord.xy).x;" ->
            "float depth2 = texture2D(depthtex2, ralrefenDepthUv(texcoord.xy)).x;";
        case "float focus = ld(texture2D(depthtex0, vec2(0.5)).r)*far;" ->
            "float focus = ld(texture2D(depthtex0, ralrefenDepthUv(vec2(0.5))).r)*far;";
        default -> line;
      });
      if (line.trim().equals("vec2 velocity = (currentPosition - previousPosition).st * MB_strength;")) {
        // Closes the block opened before currentPosition.
        result.add("}");
      }
    }
    return List.copyOf(result);
  }
}
