package com.dortarel.edumanage.data.repository

// This file is one part of the DataRepository class. It holds the methods that build notes,
// grade averages, class rankings, school rankings and evaluation statistics from the stored rows.
// Members used here but declared in other parts:
//   fun schoolYearForData(): String
//   private fun rows(entity: String): List<JsonObject>
//   private fun field(obj: JsonObject, vararg keys: String): String
//   private fun intField(obj: JsonObject, key: String): Int
//   private fun yearMatches(obj: JsonObject, year: String): Boolean
//   fun classOptionsWithEnrollments(year: String): List<ClassOption>
//   fun studentsForYear(year: String): List<Student>
//   fun studentsOfClass(salle: String, year: String): List<Student>
//   fun periods(...): List<Period>  (single Boolean parameter with a default value)
//   fun ponderationRows(year: String = schoolYearForData()): List<PonderationRow>
//   private fun maxPointsForClass(codeSalle: String, year: String, periodCode: String): Double
class DataRepository(private val store: AppStore) {

    fun notesForStudent(matricule: String): List<StudentNote> {
        // Registrations from every year are used, not only the current one.
        val registrations = rows("inscription")
            .filter { field(it, "matricule") == matricule }
            .map { intField(it, "idinscription") }
            .toSet()
        if (registrations.isEmpty()) return emptyList()

        val coursesByCode = rows("cours").associate { field(it, "codeCours") to field(it, "nomCours") }
        val periodsByCode = rows("periode").associate { field(it, "CodPeriode") to field(it, "NomPeriode") }
        val courseByAttribution = rows("attribution").associate { intField(it, "IdAttrib") to field(it, "codeCours") }

        return rows("notes")
            .filter { intField(it, "idinscription") in registrations }
            .map { row ->
                val courseCode = courseByAttribution[intField(row, "IdAttrib")].orEmpty()
                // The course name falls back to the code, then to "Cours". An unparseable grade
                // becomes 0.0 here, unlike in the yearly indexes.
                StudentNote(
                    course = coursesByCode[courseCode] ?: courseCode.ifBlank { "Cours" },
                    period = periodsByCode[field(row, "CodPeriode")] ?: field(row, "CodPeriode"),
                    grade = field(row, "cote").toDoubleOrNull() ?: 0.0,
                    date = field(row, "dateEvaluation")
                )
            }
            .sortedBy { it.period }
    }

    /* ---- PALMARÈS & CLASSEMENTS ---- */

    /** Fait correspondre l'id inscription -> matricule, pour une année scolaire donnée. */
    private fun inscriptionIdToMatricule(year: String): Map<Int, String> =
        rows("inscription").filter { yearMatches(it, year) }.mapNotNull { row ->
            val id = intField(row, "idinscription")
            val mat = field(row, "matricule").trim()
            // Non-positive ids and blank matricules are skipped. When an id repeats, toMap keeps
            // the last row.
            if (id > 0 && mat.isNotBlank()) id to mat else null
        }.toMap()

    private fun gradeIndexByMatricule(year: String): Map<String, List<Double>> {
        val idToMat = inscriptionIdToMatricule(year)
        // Notes from another year's registration or with an unparseable cote are dropped here, not
        // counted as zero.
        return rows("notes").mapNotNull { row ->
            val mat = idToMat[intField(row, "idinscription")] ?: return@mapNotNull null
            val grade = field(row, "cote").toDoubleOrNull() ?: return@mapNotNull null
            mat to grade
        }.groupBy({ it.first }, { it.second })
    }

    fun bulletinClassSummaries(year: String = schoolYearForData()): List<BulletinClassSummary> {
        val index = gradeIndexByMatricule(year)
        return classOptionsWithEnrollments(year).map { option ->
            val students = studentsOfClass(option.code, year)
            // The class average pools every grade, so it is not a mean of student averages. For
            // example, 10 and 20 for one student plus 4 for another give 34 / 3 ≈ 11.33, not 9.5.
            val grades = students.flatMap { index[it.matricule].orEmpty() }
            BulletinClassSummary(
                option = option,
                enrolled = students.size,
                gradedStudents = students.count { index[it.matricule].orEmpty().isNotEmpty() },
                average = grades.takeIf { it.isNotEmpty() }?.average()
            )
        }
    }

    fun bulletinStudentsForClass(salle: String, year: String = schoolYearForData()): List<BulletinStudentSummary> {
        val index = gradeIndexByMatricule(year)
        return studentsOfClass(salle, year).map { student ->
            val grades = index[student.matricule].orEmpty()
            BulletinStudentSummary(student = student, gradesCount = grades.size, average = grades.takeIf { it.isNotEmpty() }?.average())
        }.sortedBy { it.student.fullName.lowercase() }
    }

    fun studentGradeAverage(matricule: String, year: String = schoolYearForData()): Double? {
        val grades = gradeIndexByMatricule(year)[matricule].orEmpty()
        return grades.takeIf { it.isNotEmpty() }?.average()
    }

    private fun gradesByMatriculeForPeriod(year: String, periodCode: String): Map<String, List<Double>> {
        val idToMat = inscriptionIdToMatricule(year)
        val p = periodCode.trim()
        // A blank code keeps every note. Otherwise a row passes on an exact code match or when the
        // code is a group containing the row's period.
        return rows("notes")
            .filter { row -> p.isBlank() || field(row, "CodPeriode") == p || periodGroupContains(p, field(row, "CodPeriode")) }
            .mapNotNull { row ->
                val mat = idToMat[intField(row, "idinscription")] ?: return@mapNotNull null
                val grade = field(row, "cote").toDoubleOrNull() ?: return@mapNotNull null
                mat to grade
            }
            .groupBy({ it.first }, { it.second })
    }

    /** Vraie si un code de période appartient au groupe (Semestre 1/2 ou Général). */
    private fun periodGroupContains(group: String, code: String): Boolean {
        // Regular periods are the codes not starting with "E" in any case, and exam periods are
        // those starting with it. Both lists sort as plain strings, so "P10" comes before "P2".
        val all = periods().map { it.code }
        val reg = all.filterNot { it.startsWith("E", true) }.sorted()
        val ev = all.filter { it.startsWith("E", true) }.sorted()
        // Semester 1 is the first two regular periods plus the first exam, and Semester 2 is the
        // next two plus the second. For example, P1, P2, P3, P4, E1 and E2 give {P1, P2, E1} and
        // {P3, P4, E2}. Any other group name matches nothing.
        val s1 = reg.take(2) + ev.take(1)
        val s2 = reg.drop(2).take(2) + ev.drop(1).take(1)
        val general = reg + ev
        return when (group) {
            "Sem1" -> code in s1
            "Sem2" -> code in s2
            "Général", "General" -> code in general
            else -> false
        }
    }

    /** Classement d'une classe : moyenne générale triée, période optionnelle (vide = année). */
    fun classRanking(codeSalle: String, year: String = schoolYearForData(), periodCode: String = ""): List<RankedStudent> {
        val index = gradesByMatriculeForPeriod(year, periodCode)
        // One maxPoints applies to the whole class, so either every student gets a percentage or
        // none does, and the sort always compares on one scale. For example, grades 12, 15 and 8
        // against 50 points give 35 / 50 * 100 = 70%.
        val maxPoints = maxPointsForClass(codeSalle, year, periodCode)
        // The sort is stable, so tied students keep the order studentsOfClass returns. Ranks run
        // 1, 2, 3 with no shared places.
        return studentsOfClass(codeSalle, year)
            .mapNotNull { student ->
                val grades = index[student.matricule].orEmpty()
                // Students with no matching grade are left out of the ranking entirely.
                if (grades.isEmpty()) null else RankedStudent(
                    rank = 0,
                    matricule = student.matricule,
                    fullName = student.fullName,
                    average = grades.average(),
                    gradesCount = grades.size,
                    percentage = if (maxPoints > 0) grades.sum() / maxPoints * 100.0 else null
                )
            }
            .sortedByDescending { it.percentage ?: it.average }
            .mapIndexed { i, s -> s.copy(rank = i + 1) }
    }

    /** Classements de toutes les classes de l'école. */
    fun schoolRankings(year: String = schoolYearForData(), periodCode: String = ""): List<ClassRanking> =
        classOptionsWithEnrollments(year).map { opt ->
            ClassRanking(opt, classRanking(opt.code, year, periodCode))
        }.filter { it.students.isNotEmpty() }

    /** Palmarès : les meilleurs élèves de chaque classe. */
    fun palmaresTop(year: String = schoolYearForData(), periodCode: String = "", limitPerClass: Int = 3): List<ClassRanking> =
        schoolRankings(year, periodCode).map { it.copy(students = it.students.take(limitPerClass)) }
            .filter { it.students.isNotEmpty() }

    /** Statistiques globales de l'école pour une période (évaluation). */
    fun schoolEvaluationStats(year: String = schoolYearForData(), periodCode: String = ""): SchoolEvalStats {
        val index = gradesByMatriculeForPeriod(year, periodCode)
        val classes = classOptionsWithEnrollments(year)
        val students = studentsForYear(year)
        val gradedCount = students.count { index[it.matricule].orEmpty().isNotEmpty() }
        val allGrades = students.flatMap { index[it.matricule].orEmpty() }
        // Classes without any grade are left out of classAverages but still count in classesCount.
        val byClass = classes.mapNotNull { opt ->
            val grades = studentsOfClass(opt.code, year).flatMap { index[it.matricule].orEmpty() }
            if (grades.isEmpty()) null else opt to grades.average()
        }
        return SchoolEvalStats(
            year = year,
            classesCount = classes.size,
            studentsCount = students.size,
            gradedStudents = gradedCount,
            schoolAverage = allGrades.takeIf { it.isNotEmpty() }?.average(),
            classAverages = byClass
        )
    }

}
