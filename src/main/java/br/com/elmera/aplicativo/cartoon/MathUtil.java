/*
 * Static geometry helpers over android.graphics.Point integer coordinates: rotation, angles in
 * degrees within [0, 360), moving a point toward another, and operations on closed outlines. The
 * outline methods treat an array as a closed polygon whose last point joins the first. These
 * include perimeter, resampling to a fixed count, edge midpoints and angular sorting about the
 * average point. obterPontosReduzidos and obterPontoDistancia build on angleBetween2Points,
 * GrausParaRadians and the perimeter helper. No state is shared, and results are truncated to int.
 */
package br.com.elmera.aplicativo.cartoon;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MathUtil {



    /**
     * Rotates around the centre with the offset formulas below, truncating toward zero. Example:
     * centre (0,0), point (10,0), π/2 gives nx = 0 and ny = -10, so the point moves to the row
     * above on a y-down canvas.
     */
    public static Point rotate(Point centroRotacao, Point pontoRotacionar, double anguloRadianos) {

        int cx = centroRotacao.x;
        int cy = centroRotacao.y;

        int x = pontoRotacionar.x;
        int y = pontoRotacionar.y;

        double cos = Math.cos(anguloRadianos);
        double sin = Math.sin(anguloRadianos);

        int nx = (int) (cos * (x-cx) + sin * (y-cy) + cx);
        int ny = (int) (cos * (y-cy) - sin * (x-cx) + cy);

        return new Point(nx, ny);
    }

    /**
     * For positive b the result is always in 0..b-1, unlike %: mod(-1, 5) gives -1 % 5 = -1, then
     * adds 5 to return 4. b = 0 throws ArithmeticException.
     */
    public static int mod(int a, int b) {
        int resultado = a % b;
        if (resultado < 0)
            resultado += b;
        return resultado;
    }

    /**
     * Clamps valor into [min, max]; if min > max the outer max makes the result min.
     */
    public static double limitar(double valor, double min, double max) {
        return Math.max( Math.min(max, valor), min);
    }

    public static double angleBetween2Points(Point p1, Point p2) {
        return angleBetween2Points(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * atan2 returns (-180°, 180°] after conversion, and negatives get 360 added. Example: (0,0) to
     * (0,-10) gives -90, returned as 270. Identical points give 0.
     */
    public static double angleBetween2Points(double x1, double y1, double x2, double y2) {
        double angle = Math.atan2( y2 - y1, x2 - x1) * 180/Math.PI;

        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Exemplos de uso:
     * <ul>
     *     <li>Para obter posição do final do braço estou considerando o ângulo inicial do braço e o cumprimento do braço (este método é usado).</li>
     * </ul>
     *
     *
     * @param pontoAncora
     * @param anguloGraus
     * @param distancia
     * @return
     */
    public static Point obterPontoConsiderandoDistanciaAngulo(Point pontoAncora, double anguloGraus, double distancia) {

        // The cosine and sine offsets are rounded before being added, so 90° with distance 10
        // yields exactly (x, y + 10) rather than a tiny x drift.
        double anguloEmRadianos = anguloGraus * Math.PI / 180;

        double x = pontoAncora.x + Math.round(Math.cos(anguloEmRadianos) * distancia);
        double y = pontoAncora.y + Math.round(Math.sin(anguloEmRadianos) * distancia);

        return new Point((int) x, (int) y);
    }

    public static double distance(int x1, int y1, int x2, int y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;

        return Math.abs(Math.sqrt(dx * dx + dy * dy));
    }

    /**
     * Uses slope-intercept form, so it needs x1 != x2. Example: line through (0,0) and (1,1) has m
     * = 1 and b = 0, so point (1,0) gives |0 - 1 - 0| / √2 ≈ 0.707.
     */
    public static double distanceToLine(double x1, double y1, double x2, double y2, Point p3) {
        double m = (y1 - y2) / (x1 - x2);
        double b = (y1 - (m * x1));

        return Math.abs(p3.y - (m * p3.x) - b) / Math.sqrt(Math.pow(m, 2) + 1);
    }



    /**
     * Retorna o ponto p1 movido na distancia em direção ao ponto p2
     *
     * @param p1
     * @param p2
     * @param distanciaDetalhe
     * @return
     */
    public static Point obterPontoDistancia(Point p1, Point p2, double distanciaDetalhe) {
        // The angle goes to degrees and back to radians. The move can overshoot p2 when the
        // distance exceeds their gap. If p1 equals p2 the angle is 0, so the point moves along +x.
        double anguloBetweenRadianos = GrausParaRadians(MathUtil.angleBetween2Points(p1.x, p1.y, p2.x, p2.y));

        return new Point(
                (int) (p1.x + (Math.cos(anguloBetweenRadianos) * distanciaDetalhe))
                , (int) (p1.y + (Math.sin(anguloBetweenRadianos) * distanciaDetalhe)));
    }

    /**
     * Calcula a distância total que alcança no caminho dos pontos informados.
     *
     * <br>O último ponto conecta com o primeiro
     *
     * @param pontos
     * @return
     */
    public static double calcularPerimetroPoligono(Point[] pontos) {
        // Square (0,0),(10,0),(10,10),(0,10): the loop adds the three edges, 30, and the closing
        // edge adds 10, giving 40. A single point gives 0, and an empty array fails at pontos[0].
        double distancia = 0;

        for (int i = 0 ; i < pontos.length - 1 ; i++) {
            distancia += distance(pontos[i].x, pontos[i].y, pontos[i + 1].x, pontos[i + 1].y);
        }

        distancia += distance(pontos[0].x, pontos[0].y, pontos[pontos.length - 1].x, pontos[pontos.length - 1].y);

        return distancia;
    }

    /**
     * Replaces entries in place; null slots are left null.
     */
    public static void moverPontosDirecao(Point[] pontos, Point direcao, double distancia) {
        for (int i = 0 ; i < pontos.length ; i++) {
            if (pontos[i] != null)
                pontos[i] = obterPontoDistancia(pontos[i], direcao, distancia);
        }
    }

    /**
     * Walks the closed outline and places a point each time the running length passes the next
     * multiple of passo, as many on one edge as it passes. Square of side 10, quantidadeNova
     * 4: passo 10. The first edge reaches exactly 10, not more, so the points land on vertices 1,
     * 2 and 3, and the fallback supplies vertex 0.
     */
    public static Point[] obterPontosReduzidos(Point[] pontos, int quantidadeNova) {
        Point[] pontosNovos = new Point[quantidadeNova];

        double perimetro = calcularPerimetroPoligono(pontos);

        double passo = perimetro / quantidadeNova;
        // The first target is one step in, not 0, so the starting vertex is never emitted by the
        // loop.
        double proximoPonto = passo;
        double distanciaPercorrida = 0;
        double distanciaPercorridaAnterior = 0;

        int i = 0;
        int index = 0;
        while(i < pontos.length) {
            Point pA = null, pB = null;

            // The last vertex pairs with pontos[0] so the walk covers the same closed outline the
            // perimeter measured.
            if (i == pontos.length - 1) {
                pA = pontos[i];
                pB = pontos[0];
            }
            else {
                pA = pontos[i];
                pB = pontos[i + 1];
            }

            distanciaPercorrida += distance(pA.x, pA.y, pB.x, pB.y);
            System.out.println("MathUtil.obterPontosReduzidos distanciaPercorrida : " + distanciaPercorrida + " ; proximoPonto : " + proximoPonto);
            while (distanciaPercorrida > proximoPonto) {
                System.out.println("MathUtil.obterPontosReduzidos criando ponto " + index);
                // distanciaPercorridaAnterior is the length walked before this edge, so the
                // difference is the offset along pA→pB where the target falls.
                Point pn = obterPontoDistancia(pA, pB,proximoPonto - distanciaPercorridaAnterior);

                proximoPonto += passo;
                pontosNovos[index] = pn;

                index++;
            }

            i++;
            distanciaPercorridaAnterior = distanciaPercorrida;
        }

        // Fills at most one missing slot with pontos[0]; any further unfilled slots stay null.
        if (index < pontosNovos.length) {
            System.out.println("MathUtil.obterPontosReduzidos PRECISAVA DE MAIS UM PONTO. evitando crash");
            pontosNovos[index] = pontos[0];
            index++;
        }

        System.out.println("MathUtil.obterPontosReduzidos tamanho do array : " + index);

        return  pontosNovos;
    }

    /**
     * Strict < keeps the first point on ties. Empty input returns the new sentinel (MAX_VALUE,
     * MAX_VALUE) rather than an input point.
     */
    public static Point obterMinX(Point... points) {
        Point pontoMinX = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        for (Point p : points) {
            if (p.x < pontoMinX.x) {
                pontoMinX = p;
            }
        }
        return pontoMinX;
    }
    /**
     * Mirror of obterMinX. With no points, or when none exceeds Integer.MIN_VALUE, the sentinel is
     * returned.
     */
    public static Point obterMaxX(Point... points) {
        Point pontoMaxX = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (Point p : points) {
            if (p.x > pontoMaxX.x) {
                pontoMaxX = p;
            }
        }
        return pontoMaxX;
    }

    public static Point[] mergeArray(Point[] a, Point[] b) {
        // Elements of a come first, then b. Point references are copied, not the points.
        Point[] c = new Point[a.length + b.length];

        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Retorna a diferença entre o maior e o menor x dos pontos informados.
     *
     * @param pontos
     * @return
     */
    public static int obterLargura(Point[] pontos) {
        // An empty array returns Integer.MIN_VALUE - Integer.MAX_VALUE, which wraps to 1 in int
        // arithmetic.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (Point p : pontos) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
        }
        return maxX - minX;
    }


    public static double GrausParaRadians(double graus) {
        return graus * Math.PI / 180;
    }

    /**
     * Pairs a point copy with its angle from the centroid so the list can be sorted by angle.
     */
    static class PointOrder {
        double angulo;
        Point point;
    }

    /**
     * With y growing downward as on an Android canvas, ascending angle from +x runs clockwise on
     * screen. Nulls are dropped, so the result can be shorter than the input. Collections.sort is
     * stable, so equal angles keep input order.
     */
    public static Point[] sortPointsClockWise(Point[] points) {

        System.out.println("MathUtil.sortPointsClockWise");

        List<PointOrder> list = new ArrayList<PointOrder>();

        Point centroid = calculateCentroid(points);

        for(int i=0; i < points.length; i++){
            if(points[i] == null)
                continue;

            PointOrder pointOrder = new PointOrder();
            pointOrder.angulo = angleBetween2Points(centroid.x, centroid.y, points[i].x, points[i].y);
            pointOrder.point = new Point(points[i].x, points[i].y);
            list.add(pointOrder);
        }

        Point[] pointsSorted = new Point[list.size()];

        Collections.sort(list, new Comparator<PointOrder>() {
            public int compare(PointOrder o1, PointOrder o2) {
                return Double.compare(o1.angulo, o2.angulo);
            }
        });

        for(int i=0; i < pointsSorted.length; i++){
            pointsSorted[i]=  list.get(i).point;
        }

        return pointsSorted;
    }

    /**
     * Calcula o centro atravéz da média dos pontos.
     *
     * @param points
     * @return
     */
    public static Point calculateCentroid(Point[] points) {
        // len counts only non-null points. Example: (0,0), (3,0), null gives 3/2 = 1.5, truncated
        // to (1,0). With no non-null points, 0/0 is NaN and casts to (0,0).
        double cx = 0;
        double cy = 0;
        double len = points.length;
        for (int i = 0; i < points.length; i++) {
            if (points[i] == null) {
                len--;
                continue;
            }

            cx += points[i].x;
            cy += points[i].y;
        }
        return new Point((int) (cx / len), (int) (cy / len));

    }

    /**
     * Retorna um array com o mesmo numero de pontos, porém com os pontos referente aos pontos médios dos pontos informados
     *
     * @param pontos
     * @return
     */
    public static Point[] obterPontoMedio(Point[] pontos) {
        Point pA, pB;

        // Entry i is the midpoint of edge i→i+1, the last wrapping to the first. Square
        // (0,0),(10,0),(10,10),(0,10) gives (5,0),(10,5),(5,10),(0,5).
        Point[] pns = new Point[pontos.length];
        for (int i = 0 ; i <  pontos.length ; i++) {
            if (i == pontos.length - 1) {
                pA = pontos[i];
                pB = pontos[0];
            }
            else {
                pA = pontos[i];
                pB = pontos[i + 1];
            }

            pns[i] = obterPontoMedio(pA, pB);
        }

        return pns;
    }

    private static Point obterPontoMedio(Point p1, Point p2) {
        // Integer division truncates toward zero, so (0,0) and (3,1) give (1,0).
        return new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }
}
